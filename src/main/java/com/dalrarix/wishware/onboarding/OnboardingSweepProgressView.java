/*
 * Draws a rounded progress bar in layers on each frame: a full-width track, a filled segment sized
 * by progress over maximum, and, while active and motionEnabled are both true, a gradient
 * highlight that slides across the bar. Every setter invalidates, so a change shows on the next
 * draw, and the sweep keeps itself moving by requesting another frame from onDraw.
 */
package com.dalrarix.wishware.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.dalrarix.wishware.R;

public final class OnboardingSweepProgressView extends View {
    /**
     * Shared by all layers; shader and alpha are reset before the track and after the sweep, so
     * one layer's settings never leak into another.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final int trackColor;
    public final int progressColor;
    public final int highlightColor;
    public int progress;
    public int maximum = 6;
    public boolean active = true;
    public boolean motionEnabled = true;

    public OnboardingSweepProgressView(Context context, AttributeSet attributes) {
        super(context, attributes);
        trackColor = context.getColor(R.color.floof_line_18);
        progressColor = context.getColor(R.color.floof_teal);
        highlightColor = context.getColor(R.color.floof_warm_light);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float height = getHeight();
        final float width = getWidth();
        float radius = height / 2f;
        bounds.set(0f, 0f, width, height);
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setColor(trackColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // Example: width 300, progress 3 and maximum 6 fill 150 pixels.
        final float progressWidth = width * progress / (float) maximum;
        if (progressWidth > 0f) {
            // Clipping the full rounded rect, instead of drawing a shorter one, keeps the left
            // curve identical to the track and cuts the right edge straight.
            final int progressLayer = canvas.save();
            canvas.clipRect(0f, 0f, progressWidth, height);
            paint.setColor(progressColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            canvas.restoreToCount(progressLayer);
        }

        if (active && motionEnabled && width > 0f) {
            // A highlight sweeps across the whole bar once every 1.6 seconds.
            final long duration = 1600L;
            final long time = SystemClock.uptimeMillis();
            final float stepPosition = (time % duration) / (float) duration;
            // Example: height 8 and width 300 give a half-width of max(24, 36) = 36 and a travel
            // of 372, so the center runs from -36 to 336 and the gradient starts and ends fully
            // outside the bar.
            final float highlightWidth = Math.max(height * 3f, width * 0.12f);
            final float travel = width + highlightWidth * 2f;
            final float highlightCenter = -highlightWidth + travel * stepPosition;
            paint.setShader(new LinearGradient(
                    highlightCenter - highlightWidth,
                    0f,
                    highlightCenter + highlightWidth,
                    0f,
                    new int[]{0, highlightColor, 0},
                    null,
                    Shader.TileMode.CLAMP));
            // The sweep is faint over the whole track, then redrawn stronger at alpha 210 inside
            // the filled segment only.
            paint.setAlpha(76);
            canvas.drawRoundRect(bounds, radius, radius, paint);

            if (progressWidth > 0f) {
                final int highlightProgressLayer = canvas.save();
                canvas.clipRect(0f, 0f, progressWidth, height);
                paint.setAlpha(210);
                canvas.drawRoundRect(bounds, radius, radius, paint);
                canvas.restoreToCount(highlightProgressLayer);
            }
            paint.setShader(null);
            paint.setAlpha(255);
            // Once active or motionEnabled turns false, the setter's invalidate draws one still
            // frame and the loop stops.
            postInvalidateOnAnimation();
        }
    }

    public void setProgress(int value) {
        // Example: 9 with maximum 6 stores 6, and -2 stores 0.
        progress = Math.max(0, Math.min(value, maximum));
        invalidate();
    }

    public void setMaximum(int value) {
        // Keeping maximum at least 1 keeps the division in onDraw finite; progress is pulled down
        // to the new maximum.
        maximum = Math.max(1, value);
        progress = Math.min(progress, maximum);
        invalidate();
    }

    public void setActive(boolean value) {
        active = value;
        invalidate();
    }

    public void setMotionEnabled(boolean value) {
        motionEnabled = value;
        invalidate();
    }
}
