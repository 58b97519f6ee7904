/*
 * Pads a view by fixed base values plus the system window insets on the left, right and bottom.
 * The top keeps its base padding and gets no inset.
 */
package com.dalrarix.wishware;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    public InsetsPaddingListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(this.left + insets.getSystemWindowInsetLeft(), this.top, this.right + insets.getSystemWindowInsetRight(), this.bottom + insets.getSystemWindowInsetBottom());
        // The insets are returned unconsumed, so they still reach whatever receives them next.
        return insets;
    }
}
