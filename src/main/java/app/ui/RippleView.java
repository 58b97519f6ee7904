/*
 * Draws one circle that grows and fades over 420 ms from tapTime, then hides itself. The view
 * never takes clicks, focus or accessibility, and it starts invisible, so playing the ripple means
 * setting tapTime and making the view visible. When logPending is set, the first frame drawn logs
 * the delay from tapTime to that frame and clears the flag.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.dalrarix.wishware.terminal.MainActivity;

public final class RippleView extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * tapTime must use the SystemClock.uptimeMillis time base, because onDraw subtracts it from
     * that clock.
     */
    public long tapTime;
    public boolean logPending;

	public RippleView(MainActivity activity) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(View.INVISIBLE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(2.0f, 1.5f * density));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (logPending) {
            logPending = false;
            Log.i("WishwareTerminal",
                "submit_timing event=optimistic_ripple_frame tap_ms=" + tapTime
                    + " frame_ms=" + now + " latency_ms=" + Math.max(0L, now - tapTime));
        }
        float duration = 420.0f;
        // Progress is clamped to 0..1. For example, 210 ms after the tap it is 0.5.
        float progress = Math.max(0.0f, Math.min(1.0f, (now - tapTime) / duration));
        float eased = 1.0f - progress;
        float cx = getWidth() * 0.5f;
        float cy = getHeight() * 0.48f;
        // The radius reaches 58% of the diagonal. That is more than the distance from the centre
        // point to any corner, so by the end the circle covers the whole view.
        float maxRadius = (float) Math.hypot(getWidth(), getHeight()) * 0.58f;
        // 1 - eased² makes the circle grow fast at first and slow near the end. At progress 0.5,
        // eased is 0.5 and the radius is 75% of maxRadius.
        float radius = Math.max(1.0f, maxRadius * (1.0f - eased * eased));
        // The fill and stroke alphas fall linearly, from 18 and 112 down to 0 at the end.
        int fillAlpha = Math.max(0, (int) (18.0f * eased));
        int strokeAlpha = Math.max(0, (int) (112.0f * eased));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(fillAlpha, 112, 174, 255));
        strokePaint.setColor(Color.argb(strokeAlpha, 167, 207, 255));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);
        // New frames are requested until progress reaches 1. At that point both alphas are 0, so
        // hiding the view removes nothing visible.
        if (progress < 1.0f) {
            postInvalidateOnAnimation();
        } else {
            setVisibility(View.INVISIBLE);
        }
    }
}
