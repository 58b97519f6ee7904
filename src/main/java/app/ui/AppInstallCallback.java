/*
 * Routes install and launch events to the UI thread and records launch outcomes in one of two
 * stores chosen by mode. The three notify callbacks wrap their arguments in Runnables and post
 * them through the activity's runOnUiThread, so they can be called from a worker thread.
 * reportLaunched and reportLaunchFailure write to the ApkInstallStore when mode is 2 and to the
 * LaunchStore otherwise. The LaunchStore path loads the job under LaunchStore.LOCK and throws
 * IOException when no job matches the id.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Intent;

import app.assets.ApkInstallStore;
import app.assets.ApkInstallWorker;
import app.assets.InstallStatusListener;
import app.assets.LaunchJob;
import app.assets.LaunchStore;

import com.dalrarix.wishware.BackgroundTask;
import com.dalrarix.wishware.terminal.MainActivity;

import java.io.IOException;
import java.util.Properties;

public final class AppInstallCallback implements InstallStatusListener {
    public final MainActivity activity;
    /**
     * Selects the store for the report methods: 2 means the install worker's ApkInstallStore, and
     * any other value means the activity's LaunchStore.
     */
    public final int mode;

    public AppInstallCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void notifyFailed(final String message) {
        // Mode 1 of InstallPermissionTask only shows the carried message as an error banner.
        final InstallPermissionTask showErrorTask = new InstallPermissionTask(this, message, 1);
        this.activity.runOnUiThread(showErrorTask);
    }

    @Override
    public void notifyLaunch(final String requestId, final String packageName, final Intent intent) {
        final BackgroundTask launchRequestedTask =
                new BackgroundTask(this, requestId, packageName, intent, 6);
        this.activity.runOnUiThread(launchRequestedTask);
    }

    @Override
    public void notifyDone(final String jobId) {
        // Mode 0 of InstallPermissionTask checks install permission on the UI thread and then
        // either requests the session list or prompts for the permission for this job id.
        final InstallPermissionTask clearInstallTask = new InstallPermissionTask(this, jobId, 0);
        this.activity.runOnUiThread(clearInstallTask);
    }

    public void reportLaunched(String jobId, ComponentName componentName) throws IOException {
        switch (this.mode) {
            case 2:
                ApkInstallWorker installWorker = this.activity.apkInstallReceiver;
                // One timestamp fills both launchedAt and launchDispatchedAt, so the two recorded
                // values are always equal.
                long now = System.currentTimeMillis();
                Properties payload = new Properties();
                payload.setProperty("launchedAt", Long.toString(now));
                payload.setProperty("launchDispatchedAt", Long.toString(now));
                payload.setProperty("launchComponent",
                        componentName.flattenToShortString());
                // Only the dispatch is verified; visibility of the launched app
                // is recorded as unverifiable from inside the app sandbox.
                payload.setProperty("launchDispatchVerified", "true");
                payload.setProperty("launchVisibilityVerified", "false");
                payload.setProperty("launchVisibilityVerification",
                        "unsupported_by_android_app_sandbox");
                ((ApkInstallStore) installWorker.store).updateStateById(
                        jobId,
                        "launched",
                        "Installed and verified; explicit app launch handed to Android",
                        payload);
                break;
            default:
                LaunchStore launchStore = activity.activityHelper;
                // Loading and writing inside one synchronized block keeps the lookup and the
                // status write together against other code that synchronizes on the same lock.
                synchronized (LaunchStore.LOCK) {
                    LaunchJob job = launchStore.loadJob(jobId);
                    if (job == null) {
                        // A missing job surfaces as IOException; DisplayUpdateTask catches it and
                        // shows a banner saying the launch handoff could not be recorded.
                        throw new IOException("launch job not found: " + jobId);
                    }
                    LaunchStore.writeStatus(
                            job,
                            "launched",
                            "Explicit app launch handed to Android",
                            componentName.flattenToShortString());
                }
        }

    }

    public void reportLaunchFailure(String jobId, String detail) throws IOException {
        switch (this.mode) {
            case 2:
                // Unlike the success record, the failure record carries no extra properties, so
                // null is passed as the payload.
                ApkInstallWorker installWorker = this.activity.apkInstallReceiver;
                ((ApkInstallStore) installWorker.store).updateStateById(
                        jobId,
                        "failed",
                        "Installed but launch failed: " + detail,
                        null);
                break;
            default:
                LaunchStore launchStore = activity.activityHelper;
                synchronized (LaunchStore.LOCK) {
                    LaunchJob job = launchStore.loadJob(jobId);
                    if (job == null) {
                        // As in reportLaunched, an unknown id is reported to the caller as
                        // IOException instead of being ignored.
                        throw new IOException("launch job not found: " + jobId);
                    }
                    LaunchStore.writeStatus(
                            job,
                            "failed",
                            "Launch failed: " + detail,
                            null);
                }
        }
    }
}
