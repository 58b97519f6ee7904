/*
 * Sends key code 0 to MainActivity and consumes the event when Enter goes down while inputMode is
 * on. Any other key, the key-up, or input mode being off returns false, so the view handles the
 * key as usual.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.dalrarix.wishware.terminal.MainActivity;

public final class EnterKeyListener implements View.OnKeyListener {
    public final MainActivity activity;

	public EnterKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (activity.inputMode
            && event != null
            && event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER) {
            activity.sendKeyCode(0);
            return true;
        }
        return false;
    }
}
