/*
 * Wraps one of five static MainActivity calls in a Runnable so that it can be queued. Mode 0 calls
 * pauseNative, 1 calls resumeNative, 2 calls clearNotifications, 3 calls sendEnterKey, and any
 * other value calls surfaceDestroyed.
 */
package app.ui;

import com.dalrarix.wishware.terminal.MainActivity;

public final class MainActivityDispatcher implements Runnable {
    public final int mode;

    public MainActivityDispatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                MainActivity.pauseNative();
                return;
            case 1:
                MainActivity.resumeNative();
                return;
            case 2:
                MainActivity.clearNotifications();
                return;
            case 3:
                MainActivity.sendEnterKey();
                return;
            default:
                MainActivity.surfaceDestroyed();
        }
    }
}
