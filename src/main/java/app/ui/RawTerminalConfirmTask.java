/*
 * Switches the UI to the raw terminal, asking first when the terminal reports a busy state. It
 * does nothing once the activity is finishing or destroyed. Otherwise it builds a mode-1
 * TerminalLaunchTask and either runs it at once or attaches it to the Continue button of a
 * confirmation dialog.
 */
package app.ui;

import android.app.AlertDialog;

import com.dalrarix.wishware.DialogConfirmListener;
import com.dalrarix.wishware.terminal.MainActivity;

public final class RawTerminalConfirmTask implements Runnable {
    public final MainActivity activity;
    public final String target;
    public final boolean enabled;
    public final String terminalState;

    public RawTerminalConfirmTask(final MainActivity activity, final String target, final boolean enabled, final String terminalState) {
        this.activity = activity;
        this.target = target;
        this.enabled = enabled;
        this.terminalState = terminalState;
    }

    @Override
    public void run() {
        final MainActivity activity = this.activity;
        final String target = this.target;
        final boolean enabled = this.enabled;
        final String terminalState = this.terminalState;
        // No dialog is shown and no mode switch happens once the activity is going away.
        if (activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        // Mode 1 of TerminalLaunchTask selects raw mode and launches the terminal in the
        // background.
        final TerminalLaunchTask terminalLaunchTask = new TerminalLaunchTask(activity, target, enabled, 1);
        // Ask first while the raw terminal is busy.
        if ("outputting".equals(terminalState) || "waiting_input".equals(terminalState) || "waiting_approval".equals(terminalState)) {
            // Continue runs the launch task through DialogConfirmListener; Cancel only closes the
            // dialog.
            new AlertDialog.Builder(activity).setTitle("Use the local terminal?").setMessage("The raw terminal is active. Continue only if it is at a shell prompt.").setPositiveButton("Continue", new DialogConfirmListener(terminalLaunchTask, 5)).setNegativeButton("Cancel", null).show();
            return;
        }
        // Any other state, including null, since equals is called on the literals, launches
        // without asking.
        terminalLaunchTask.run();
    }
}
