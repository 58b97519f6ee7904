/*
 * Recomputes the bottom inset on each global layout by measuring how far the visible window frame
 * falls short of the root view's height. Gaps of 120 dp or less count as zero; larger gaps become
 * systemBarInset, and updateKeyboardInset then applies that value.
 */
package app.ui;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.dalrarix.wishware.terminal.MainActivity;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public KeyboardLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        MainActivity activity = this.activity;
        Rect frame = new Rect();
        activity.rootLayout.getWindowVisibleDisplayFrame(frame);
        int obscuredBottom = activity.rootLayout.getRootView().getHeight() - frame.bottom;
        activity.systemBarInset = obscuredBottom <= activity.dp(120) ? 0 : obscuredBottom;
        activity.updateKeyboardInset();
    }
}
