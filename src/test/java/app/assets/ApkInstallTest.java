/*
 * Drives the app's install and launch job queue under Robolectric. A shell script copied from the
 * app's assets queues each job under the files directory, and a real aapt call builds the APK.
 * ApkInstallWorker, or the terminal activity's helper, then picks the job up. Robolectric leaves
 * no installed package behind, so installOnDevice plants in the shadow package manager what an
 * installed package would leave there, and the tests deliver the installer's outcome themselves.
 * Each test queues a job through blackwallApp, drives the worker, then reads the job state back
 * from the store or the status file.
 */
package app.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ui.AppInstallCallback;

import com.dalrarix.wishware.InstallerStatusReceiver;
import com.dalrarix.wishware.terminal.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager packageManager = context.getPackageManager();

    /** Runs the runtime's own blackwall-app script, which queues jobs for the app; returns the job id. */
    private String blackwallApp(String... arguments) throws Exception {
        // The script is copied out of the assets into the cache directory on every call so that sh
        // can run it from a real file path; Files.write truncates any earlier copy.
        File script = new File(context.getCacheDir(), "blackwall-app");
        try (InputStream asset = context.getAssets().open("scripts/blackwall-app")) {
            Files.write(script.toPath(), asset.readAllBytes());
        }
        // The command is sh, then the script path, then the caller's arguments; for ("install",
        // path, "--launch") that gives 3 + 2 = 5 elements.
        String[] command = new String[arguments.length + 2];
        command[0] = "sh";
        command[1] = script.getPath();
        System.arraycopy(arguments, 0, command, 2, arguments.length);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // BLACKWALL_FILES_DIR points the script at this application's files directory, which is
        // where the tests later find the job state.
        builder.environment().put("BLACKWALL_FILES_DIR", context.getFilesDir().getPath());
        Process process = builder.start();
        // The whole merged output is read before waitFor so the script cannot block on a full
        // pipe. A non-zero exit fails the test with that output as the message, and otherwise the
        // trimmed output is the job id.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** An APK with one launcher activity, packaged by aapt as the runtime's build guide does. */
    private File buildApk() throws Exception {
        // The manifest declares com.example.built at versionCode 3 with a .Main activity filtered
        // for MAIN and LAUNCHER, the same identity that installOnDevice plants.
        File manifest = new File(context.getCacheDir(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.built\" android:versionCode=\"3\"><application android:label=\"Built\">"
                + "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "</application></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(context.getCacheDir(), "app.apk");
        // aapt links the manifest against the framework resources, and -f overwrites an earlier
        // app.apk, so every call rebuilds the same file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).redirectErrorStream(true).start();
        // Output is drained before waitFor so aapt cannot stall on a full pipe; only the exit code
        // is checked.
        aapt.getInputStream().readAllBytes();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** What Android holds once the package is installed: the package and its launcher activity. */
    private void installOnDevice() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.built";
        // Version code 3 matches the android:versionCode of the built APK.
        installed.setLongVersionCode(3);
        shadowOf(packageManager).installPackage(installed);
        // ComponentName takes the fully qualified class, which is what the manifest's relative
        // .Main expands to under package com.example.built.
        ComponentName main = new ComponentName("com.example.built", "com.example.built.Main");
        shadowOf(packageManager).addActivityIfNotPresent(main);
        // This filter lets a MAIN/LAUNCHER intent query in the shadow package manager resolve to
        // the planted activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void aQueuedApkGoesThroughTheJournalToACommittedSessionAndItsStatusBroadcast() throws Exception {
        // The id the script prints is the key used to read the job back from the store.
        String requestId = blackwallApp("install", buildApk().getPath(), "--launch");
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        ApkInstallWorker worker = new ApkInstallWorker(context, InstallerStatusReceiver.class);
        // store is cast to ApkInstallStore to reach getJob.
        ApkInstallStore store = (ApkInstallStore) worker.store;

        // A single resumePendingInstall pass takes the queued job as far as a committed installer
        // session.
        worker.resumePendingInstall(new ProvisioningMonitor(worker), true, false);

        InstallJob job = store.getJob(requestId);
        assertEquals("committed", job.getState());
        assertEquals("com.example.built", job.getPackageName());

        // Robolectric reports every commit at once and without a status; Android's installer reports
        // its outcome through the commit's status IntentSender. The first is dropped, the second sent.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        // The package is planted before the outcome is sent, as it would already be on a device by
        // the time the installer reports success.
        installOnDevice();
        Intent outcome = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // The IntentSender from createCommitCallback carries the job's session id and request id;
        // sending it the STATUS_SUCCESS extra plays the installer's report, and idling the main
        // looper lets the delivery run.
        worker.createCommitCallback(job.getSessionId(), requestId).sendIntent(context, 0, outcome, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        job = store.getJob(requestId);
        // The job's status message is the assertion message, so a failure shows why the state did
        // not reach installed.
        assertEquals(job.statusProperties.getProperty("message"), "installed", job.getState());
        // The outcome is published to the supervisor as a wishware.blackwall.observed event.
        Intent observed;
        // Started services are taken off in order, and any other than PUBLISH_EVENT are skipped
        // until that one is found.
        do {
            observed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.dalrarix.wishware.action.PUBLISH_EVENT".equals(observed.getAction()));
        // The context id ties the event to this job as install: plus the request id.
        assertEquals("install:" + requestId, observed.getStringExtra("custom_event_context_id"));
        assertTrue(observed.getStringExtra("custom_event_payload").contains("installed"));
    }

    @Test
    public void aLegacyRequestForAnApkThatIsGoneDoesNotHoldUpTheQueue() throws Exception {
        String requestId = blackwallApp("install", buildApk().getPath());
        // A legacy request file is then written, naming an APK path in the cache that is never
        // created.
        Files.writeString(new File(context.getFilesDir(), "state/install-apk-request").toPath(),
                new File(context.getCacheDir(), "gone.apk").getPath());
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        ApkInstallWorker worker = new ApkInstallWorker(context, InstallerStatusReceiver.class);

        // Two passes run. The assertion below shows that after both, the job queued by the script
        // has still reached committed despite the missing APK.
        worker.resumePendingInstall(new ProvisioningMonitor(worker), true, false);
        worker.resumePendingInstall(new ProvisioningMonitor(worker), true, false);

        assertEquals("committed", ((ApkInstallStore) worker.store).getJob(requestId).getState());
    }

    @Test
    public void aQueuedLaunchJobLaunchesTheApp() throws Exception {
        // The package is planted first, so the launch job targets an app that is installed.
        installOnDevice();
        String requestId = blackwallApp("launch", "com.example.built");
        // create() runs onCreate only, which is enough to reach activityHelper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        activity.activityHelper.launchPendingJob(new AppInstallCallback(activity, 1));
        // Idling the main looper runs the launch work posted by launchPendingJob.
        shadowOf(Looper.getMainLooper()).idle();

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.built", launched.getComponent().getPackageName());
        Properties status = new Properties();
        File statusFile = new File(context.getFilesDir(), "state/app-launches/jobs/" + requestId + "/status.properties");
        // The status file is polled up to 500 times at 10 ms, about five seconds, since it may be
        // written after the activity starts. Each pass loads into the same Properties, so a later
        // value replaces an earlier one.
        for (int i = 0; i < 500 && !"launched".equals(status.getProperty("state")); i++) {
            Thread.sleep(10);
            try (InputStream input = Files.newInputStream(statusFile.toPath())) {
                status.load(input);
            }
        }
        assertEquals("launched", status.getProperty("state"));
        // launchComponent is stored in short form, the package then the class relative to it.
        assertEquals("com.example.built/.Main", status.getProperty("launchComponent"));
    }
}
