/*
 * Handles editor actions for three kinds of text field. Kind 0 forwards Enter from a MainActivity
 * field as key code 0, but only while inputMode is on. Kind 1 submits the MainActivity input. Any
 * other kind sends the ChatActivity prompt. The stored activity is cast to the type each kind
 * expects, so a listener built with the wrong activity for its kind throws ClassCastException on
 * its first action.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.terminal.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final Activity activity;

	public EditorActionListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) this.activity;
                // Returning false outside input mode leaves the action to the editor's default
                // handling.
                if (!activity.inputMode) return false;
                // Key code 0 is sent for a hardware Enter key-down, or for an IME action that
                // arrives with no key event (done, go, send or unspecified).
                boolean modeChange = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                    || (event == null
                        && (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_UNSPECIFIED));
                // An Enter key-up is also consumed but sends nothing. Each press therefore sends
                // code 0 once, on the down event, and the matching up event still stays away from
                // default handling.
                boolean consumed = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
                    || modeChange;
                if (modeChange) activity.sendKeyCode(0);
                return consumed;
            }
            case 1 -> {
                MainActivity activity = (MainActivity) this.activity;
                // This submits on an Enter key-up, not a key-down. Shift+Enter is left to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isShiftPressed())) {
                    activity.submitInput();
                    return true;
                }
                return false;
            }
            default -> {
                ChatActivity activity = (ChatActivity) this.activity;
                // Unlike kind 1, the chat variant fires on the Enter key-down. Shift+Enter is
                // still excluded.
                if (actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && !event.isShiftPressed())) {
                    activity.sendPrompt();
                    return true;
                }
                return false;
            }
        }
    }
}
