/*
 * Draws three dots that bob in a repeating wave at a fixed size scaled by screen density. onDraw
 * derives each dot's lift and opacity from the uptime clock and requests the next frame while the
 * view is shown, so the animation needs no separate timer.
 */
package chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.R;

public final class WaitingIndicatorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density = getResources().getDisplayMetrics().density;

    public WaitingIndicatorView(ChatActivity context) {
        super(context);
        paint.setColor(context.getColor(R.color.chat_muted));
        setContentDescription(context.getString(R.string.chat_waiting_description));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and always asks for 54 by 34 dp.
        setMeasuredDimension(Math.round(54f * density), Math.round(34f * density));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() * 0.58f;
        float centerX = getWidth() * 0.5f;
        float radius = 3.2f * density;
        long now = SystemClock.uptimeMillis() % 900L;
        for (int index = 0; index < 3; index++) {
            // Each dot lags the previous one by 0.18 of the 900 ms cycle; at now = 450 the phases
            // are 0.5, 0.32 and 0.14 after wrapping into the range 0 to 1.
            float phase = now / 900f - index * 0.18f;
            phase -= (float) Math.floor(phase);
            float wave = (float) Math.sin(phase * Math.PI * 2.0);
            float jump = Math.max(0f, wave) * 4f * density;
            // Only the rising half of the sine lifts a dot, by up to 4 dp, and alpha runs from 96
            // at rest to 255 at the peak.
            int alpha = Math.round(Math.max(0f, wave) * 159f) + 96;
            paint.setAlpha(alpha);
            canvas.drawCircle(centerX + (index - 1) * 13f * density, centerY - jump,
                    radius, paint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
