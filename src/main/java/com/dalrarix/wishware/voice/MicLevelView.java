/*
 * Holds the newest microphone levels, up to 72, each clamped to 0..1, and draws them as
 * right-aligned rounded bars over a tinted band. setLevel appends values until the array is full,
 * then shifts it left by one and writes at the end, so sampleCount stops at 72 and levels stays in
 * oldest-to-newest order. onDraw shows as many of the newest samples as fit the width.
 */
package com.dalrarix.wishware.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Bounded rolling microphone level graph. */
public final class MicLevelView extends View {
    public int sampleCount;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[] levels = new float[72];

    public MicLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setContentDescription("Microphone input level");
    }

    public void setLevel(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // Until 72 samples have arrived, sampleCount counts them. After that it stays at
        // levels.length.
        if (sampleCount < levels.length) levels[sampleCount++] = clamped;
        else {
            // Dropping the oldest value keeps the newest value at the last index.
            System.arraycopy(levels, 1, levels, 0, levels.length - 1);
            levels[levels.length - 1] = clamped;
        }
        invalidate();
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float gap = Math.max(2f, 2f * density);
        float barWidth = Math.max(2f, 3f * density);
        // For example, at density 2 the gap is 4px and a bar is 6px, so a 200px-wide view fits
        // (200+4)/10 = 20 bars.
        int visible = Math.max(1, Math.min(levels.length, (int) ((getWidth() + gap) / (barWidth + gap))));
        float baseline = getHeight() - 4f * density;
        float maxHeight = Math.max(1f, getHeight() - 8f * density);
        // The bars are right-aligned so the newest one touches the right edge. For that example,
        // left = 200 − 120 − 76 = 4px.
        float left = getWidth() - visible * barWidth - (visible - 1) * gap;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(46, 246, 174, 91));
        canvas.drawRoundRect(0, 4f * density, getWidth(), getHeight() - 4f * density, 8f * density, 8f * density, paint);
        for (int index = 0; index < visible; index++) {
            int sampleIndex = sampleCount - visible + index;
            // When fewer samples than bars exist, the leading indexes are negative and are drawn
            // as silent bars.
            float value = sampleIndex >= 0 ? levels[sampleIndex] : 0f;
            // The square root lifts quiet levels, and 14% is the minimum height. For example, 0.25
            // gives 0.14 + 0.5 × 0.86 = 0.57 of maxHeight.
            float barHeight = Math.max(2f, maxHeight * (0.14f + (float) Math.sqrt(value) * 0.86f));
            float x = left + index * (barWidth + gap);
            // Opacity rises from just above 82 on the oldest bar to 224 on the newest.
            int alpha = 82 + (int) (142f * (index + 1) / visible);
            paint.setColor(Color.argb(alpha, 246, 174, 91));
            canvas.drawRoundRect(x, baseline - barHeight, x + barWidth, baseline, barWidth, barWidth, paint);
        }
    }

}
