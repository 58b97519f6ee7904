/*
 * Background job that starts the local runtime, installs core assets, then runs a provisioning
 * process for the requested profile and waits for it to exit. The process is published on the
 * service under stateLock only while this task's generation still matches the service's; otherwise
 * the process is terminated. Failures are recorded against the last stage reached. Pending state
 * is cleared only for the current generation, and an ActionRunnable is posted to the main handler
 * afterwards.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import app.assets.ApkInstallWorker;
import app.assets.BlackwallPaths;
import app.assets.CoreAssetInstaller;
import app.assets.LaunchStore;
import app.dispatch.ActionRunnable;
import com.dalrarix.wishware.terminal.LocalRuntimeService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ProfileInstallTask implements Runnable {
    public final LocalRuntimeService service;
    public final String profile;
    public final long generation;

    public ProfileInstallTask(LocalRuntimeService service, String profile, long generation) {
        this.service = service;
        this.profile = profile;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Records the last step started, so a failure is reported under runtime, assets or
        // provisioner.
        String stage = "runtime";
        try {
            if (!service.ensureRuntime()) throw new IOException("Wishware local runtime did not start");
            stage = "assets";
            ApkInstallWorker paths = service.getRuntimeConfig();
            CoreAssetInstaller.installAssets((Context) paths.context, ((BlackwallPaths) paths.receiver).root);
            stage = "provisioner";
            LaunchStore store = paths.prepareProvisioning(generation, profile);
            File pidFile = store.jobsDir;
            Process process = ((ProcessBuilder) store.context).start();
            // Publish the process only while this request remains current;
            // otherwise terminate it.
            boolean stale;
            synchronized (service.stateLock) {
                // Counts as stale when the service was destroyed, provisioning was cancelled, or
                // the session generation changed after this task was created.
                stale = service.destroyed || service.provisionCancelled || generation != service.sessionGeneration;
                if (!stale) { service.runtimeProcess = process; service.pidFile = pidFile; }
            }
            if (stale) { LocalRuntimeService.terminateProcess(process, pidFile); throw new InterruptedException(); }
            int exit;
            try {
                try (InputStream output = process.getInputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    // Reading stdout to its end stops the child from blocking on a full pipe
                    // before waitFor; the bytes are thrown away.
                    while (output.read(buffer) >= 0) {
                        // discard output until the process closes it
                    }
                }
                exit = process.waitFor();
            } finally {
                synchronized (service.stateLock) {
                    // Clears the published process only if it is still this task's process, so a
                    // newer task's process is left in place.
                    if (service.runtimeProcess == process) { service.runtimeProcess = null; service.pidFile = null; }
                }
                pidFile.delete();
            }
            // Exit 0 gives a ready message chosen by profile, for example "full" gives "Full
            // Environment is ready". A non-zero exit such as 3 gives "Profile install failed (exit
            // 3)", which is recorded under provisioner.
            String result = exit == 0 ? ("full".equals(profile) ? "Full Environment is ready" : "App Builder is ready") : "Profile install failed (exit " + exit + ")";
            if (exit != 0) LocalRuntimeService.markProfileFailed(service, profile, "provisioner", result);
        } catch (IOException error) {
            String result = "Profile install failed: " + LocalRuntimeService.describeError(error);
            LocalRuntimeService.markProfileFailed(service, profile, stage, result);
            Log.e("WishwareTerminalRuntime", result, error);
        } catch (RuntimeException error) {
            String result = "Profile install failed: " + LocalRuntimeService.describeError(error);
            LocalRuntimeService.markProfileFailed(service, profile, stage, result);
            Log.e("WishwareTerminalRuntime", result, error);
        } catch (InterruptedException error) {
            // Sets the thread's interrupt status again, and records a failure only when
            // isProfileReady returns false.
            Thread.currentThread().interrupt();
            if (LocalRuntimeService.isProfileReady(service, profile, stage)) "full".equals(profile);
            else LocalRuntimeService.markProfileFailed(service, profile, stage, "Profile install interrupted");
        } finally {
            synchronized (service.stateLock) {
                if (generation == service.sessionGeneration) {
                    service.activeProfile = null; service.provisionPending = false;
                }
            }
        }
        service.mainHandler.post(new ActionRunnable(service, profile, 14));
    }
}
