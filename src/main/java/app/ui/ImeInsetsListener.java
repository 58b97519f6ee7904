/*
 * Stores the bottom inset of the on-screen keyboard in MainActivity.imeInset each time window
 * insets are applied, then calls updateKeyboardInset. The insets are returned unchanged, so none
 * are consumed.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;

import com.dalrarix.wishware.terminal.MainActivity;

public final class ImeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

	public ImeInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // This bottom value is zero while the keyboard is hidden.
        activity.imeInset = insets.getInsets(WindowInsets.Type.ime()).bottom;
        activity.updateKeyboardInset();
        return insets;
    }
}
