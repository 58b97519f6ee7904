/*
 * Queues one key for MainActivity's static senders: mode 0 passes value to sendSpecialKey, and any
 * other mode passes it to sendCodePoint. Because it is a Runnable, it can be handed to a handler
 * or an executor.
 */
package app.ui;

import com.dalrarix.wishware.terminal.MainActivity;

public final class MainActivityCall implements Runnable {
    public final int value;
    public final int mode;

    public MainActivityCall(int codePoint, int mode) {
        this.mode = mode;
        this.value = codePoint;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.sendSpecialKey(this.value);
                return;
            default:
                MainActivity.sendCodePoint(this.value);
        }
    }
}
