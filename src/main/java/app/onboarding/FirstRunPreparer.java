/*
 * Starts the first-run preparation at most once per process on a background thread, waits for
 * runtime tooling to appear, and records preparation failures. prepareOnce uses STARTED as the
 * guard and runs a TaskRunnable of kind 4 on a named thread. awaitTooling polls every 100 ms, for
 * up to five minutes, until home/bin/bwpkg under the files directory exists and is executable, and
 * throws IOException on timeout or interruption. reportFailure writes a failed status of at most
 * 180 chars for "app-builder" unless provisioning already reports ready.
 */
package app.onboarding;

import android.content.Context;
import android.util.Log;

import app.assets.CoreAssetInstaller;
import app.assets.ProvisioningMonitor;
import app.assets.TextSanitizer;
import app.dispatch.TaskRunnable;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FirstRunPreparer {
    /**
     * Process-wide; a failed preparation clears it, so Retry runs the preparation again.
     */
    public static final AtomicBoolean STARTED = new AtomicBoolean();

    public static void prepareOnce(Context context) {
        // The worker receives the application context rather than the caller's, so an Activity
        // passed in is not kept alive by the thread.
        Context application = context.getApplicationContext();
        // Only the first caller starts the worker, until a failed preparation clears STARTED.
        if (!STARTED.compareAndSet(false, true)) return;
        Thread worker = new Thread(new TaskRunnable(application, 4),
                "wishware-first-run-prepare");
        worker.start();
    }

    public static void awaitTooling(Context context) throws IOException {
        File helper = new File(context.getFilesDir(), "home/bin/bwpkg");
        // nanoTime is monotonic, so changing the wall clock does not shorten or extend the
        // five-minute wait.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
        while (!helper.isFile() || !helper.canExecute()) {
            if (System.nanoTime() >= deadline) {
                throw new IOException("BLACKWALL_RUNTIME_TOOLING_TIMEOUT");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException interruption) {
                // Restores the interrupt flag before converting to IOException, so code further up
                // still sees the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("BLACKWALL_RUNTIME_TOOLING_INTERRUPTED", interruption);
            }
        }
    }

    public static void reportFailure(Context context, Exception failure) {
        // Once provisioning reports ready, a late failure is dropped, so it cannot overwrite the
        // ready status.
        if (new ProvisioningMonitor(context).readStatus().ready) return;
        String message = failure.getMessage();
        // A null or blank message falls back to the exception's simple class name, so a
        // message-less NullPointerException is reported as "NullPointerException".
        String sanitized = TextSanitizer.sanitizeText(message == null || message.trim().isEmpty()
                ? failure.getClass().getSimpleName() : message, '\n', ' ', '\r', ' ');
        String bounded = sanitized.length() > 180 ? sanitized.substring(0, 180) : sanitized;
        try {
            CoreAssetInstaller.writeStatus(context, "app-builder", "failed",
                    "wishware-bootstrap", bounded);
        } catch (IOException stateFailure) {
            // A failure to write the status is only logged, so reportFailure itself never throws
            // IOException.
            Log.e("Wishware", "WISHWARE_PREPARATION_STATE_WRITE_FAILED", stateFailure);
        }
    }
}
