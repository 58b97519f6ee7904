/*
 * Forwards a view's layout changes to a host activity, chosen by `mode`. Home screen modes pass
 * all eight coordinates to static `WishwareActivity` handlers, while the terminal only recomputes
 * its keyboard inset.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.view.View;

import com.dalrarix.wishware.terminal.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final int mode;
    public final Activity host;

    public LayoutChangeListener(Activity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b,
                                     int oldL, int oldT, int oldR, int oldB) {
        // Modes 0 and 1 belong to the home screen, any other mode to the terminal.
        switch (mode) {
            case 0:
                // The host must be a WishwareActivity in modes 0 and 1, and a MainActivity
                // otherwise, or the cast fails.
                WishwareActivity.onRootLayoutChange((WishwareActivity) host, v, l, t, r, b,
                        oldL, oldT, oldR, oldB);
                break;
            case 1:
                WishwareActivity.onContentLayoutChange((WishwareActivity) host, v, l, t, r, b,
                        oldL, oldT, oldR, oldB);
                break;
            default: {
                MainActivity activity = (MainActivity) host;
                // The terminal ignores the coordinates and recomputes the inset on every change.
                activity.updateKeyboardInset();
                break;
            }
        }
    }

}
