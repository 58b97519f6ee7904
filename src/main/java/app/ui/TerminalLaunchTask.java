/*
 * Runs one of three terminal actions chosen by mode. Mode 0 updates the session panel. Mode 1
 * switches the activity to raw terminal mode and queues a MainActivityLaunch on nativeExecutor.
 * The three-argument constructor sets mode 2, which starts the local runtime when enabled is true
 * or sends a release intent if a runtime was requested.
 */
package app.ui;

import android.content.Intent;
import android.os.SystemClock;

import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.terminal.MainActivity;

public final class TerminalLaunchTask implements Runnable {
    public final MainActivity activity;
    public final String target;
    public final boolean enabled;
    public final int mode;

    public TerminalLaunchTask(final MainActivity activity, final String target, final boolean enabled, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.enabled = enabled;
    }

    public TerminalLaunchTask(final MainActivity activity, final String target, final boolean enabled) {
        // This constructor always selects the runtime start-or-release branch.
        this.mode = 2;
        this.activity = activity;
        this.enabled = enabled;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                MainActivity.updateSessionPanel(this.activity, this.target, this.enabled);
                break;
            }
            case 1: {
                // Switch to the raw terminal and start it in the background.
                final long uptimeMillis = SystemClock.uptimeMillis();
                final MainActivity activity = this.activity;
                // The mode is set on the activity and saved before the hint and focus are updated,
                // so those calls see raw mode.
                activity.terminalMode = "raw";
                activity.saveActiveMode("raw");
                activity.rawModeSelected = true;
                activity.updateInputHint();
                activity.resetFocus(true);
                activity.nativeExecutor.execute(new MainActivityLaunch(activity, this.target, uptimeMillis, this.enabled, 0));
                break;
            }
            // Covers mode 2 and any value other than 0 or 1.
            default: {
                // Start the local runtime, or release it if it was requested before.
                if (this.enabled) {
                    LocalRuntimeService.startLocalRuntime(this.activity, this.target);
                }
                else if (LocalRuntimeService.runtimeRequested) {
                    final Intent intent = new Intent(this.activity, LocalRuntimeService.class);
                    intent.setAction("com.dalrarix.wishware.LOCAL_RUNTIME_RELEASE");
                    this.activity.startService(intent);
                }
                break;
            }
        }
    }
}
