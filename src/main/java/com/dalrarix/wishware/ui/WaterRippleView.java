/*
 * A non-interactive view that starts invisible and is excluded from accessibility. It hides itself
 * again when detached from its window.
 */
package com.dalrarix.wishware.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class WaterRippleView extends View {

    public WaterRippleView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs, 0);
        final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Clears the skip-draw flag so onDraw is called for this view.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(INVISIBLE);
        highlightPaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    public final void onDetachedFromWindow() {
        // Hiding on detach means the view starts invisible again if it is reattached.
        setVisibility(INVISIBLE);
        invalidate();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

}
