/*
 * Defers one of two static MainActivity text calls until the Runnable runs: mode 0 forwards
 * activity, text, delay and flag to sendRawCommand, and any other mode forwards them to
 * submitText. The delay and flag pass through unchanged; this class neither waits on nor
 * interprets them.
 */
package app.ui;

import com.dalrarix.wishware.terminal.MainActivity;

// Helper class for Main activity
public final class MainActivityLaunch implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final long time;
    public final boolean flag;
    public final int mode;

    public MainActivityLaunch(MainActivity activity, String text, long delayMillis, boolean rememberInput, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
        this.time = delayMillis;
        this.flag = rememberInput;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.sendRawCommand(activity, text, time, flag);
                return;
            default:
                MainActivity.submitText(activity, text, time, flag);
        }
    }
}
