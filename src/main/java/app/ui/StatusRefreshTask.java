package app.ui;

import android.widget.Button;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;

/**
 * Reads remote-access status off the UI thread. Mode 0 queues a mode 1 copy on nativeExecutor.
 * Mode 1 reads there and posts a DisplayUpdateTask, because views may only be changed on the UI
 * thread.
 */
public final class StatusRefreshTask implements Runnable {
    public final MainActivity activity;
    public final TextView statusText;
    public final TextView detailText;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final int mode;

    public StatusRefreshTask(final MainActivity mainActivity, final TextView textView, final TextView textView2, final Button button, final Button button2, final int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.statusText = textView;
        this.detailText = textView2;
        this.primaryButton = button;
        this.secondaryButton = button2;
    }

    @Override
    public void run() {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        // Mode 0 moves the read onto the executor; the other mode reads and posts the result.
        if (mode != 0) {
            // This call runs on the executor thread. Only the view update goes back to the UI
            // thread.
            final RemoteStatus read = activity.remoteAccess.readStatus();
            final TextView statusText = this.statusText;
            final TextView detailText = this.detailText;
            final Button primaryButton = this.primaryButton;
            final Button secondaryButton = this.secondaryButton;
            activity.runOnUiThread(new DisplayUpdateTask(statusText, read, detailText, primaryButton, secondaryButton));
            return;
        }
        final TextView statusText2 = this.statusText;
        final TextView detailText2 = this.detailText;
        final Button primaryButton2 = this.primaryButton;
        final Button secondaryButton2 = this.secondaryButton;
        activity.nativeExecutor.execute(new StatusRefreshTask(activity, statusText2, detailText2, primaryButton2, secondaryButton2, 1));
    }
}
