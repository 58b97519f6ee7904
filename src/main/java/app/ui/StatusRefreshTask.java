/*
 * Refreshes a remote-status display in two stages. Mode 0 submits a mode-1 copy of itself, with
 * the same views, to nativeExecutor. Mode 1 calls activity.remoteAccess.readStatus there and posts
 * a DisplayUpdateTask with the result to the UI thread.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;

public final class StatusRefreshTask implements Runnable {
    public final MainActivity activity;
    public final TextView statusText;
    public final TextView detailText;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final int mode;

    public StatusRefreshTask(final MainActivity activity, final TextView statusText, final TextView detailText, final Button primaryButton, final Button secondaryButton, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.statusText = statusText;
        this.detailText = detailText;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public void run() {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        // Mode 0 moves the read onto the executor; the other mode reads and posts the result.
        if (mode != 0) {
            // Any non-zero mode reads directly, so mode 1 must only be run on the executor.
            final RemoteStatus read = activity.remoteAccess.readStatus();
            activity.runOnUiThread(new DisplayUpdateTask(statusText, read, detailText, primaryButton, secondaryButton));
            return;
        }
        // The copy carries the same views, so the eventual display update targets the views this
        // task was built with.
        activity.nativeExecutor.execute(new StatusRefreshTask(activity, statusText, detailText, primaryButton, secondaryButton, 1));
    }
}
