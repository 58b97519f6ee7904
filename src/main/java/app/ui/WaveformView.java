/*
 * Keeps up to 72 recent levels between 0 and 1 and draws them as a right-aligned row of rounded
 * bars over a tinted track, with the newest on the right. pushLevel clamps each value, appends it
 * until the buffer is full, then shifts out the oldest, and invalidates the view. onDraw shows
 * only as many recent samples as fit the width. Slots with no sample yet get minimum-height bars,
 * and older bars fade toward the left.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dalrarix.wishware.terminal.MainActivity;

public final class WaveformView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[] samples = new float[72];
    /**
     * count rises to 72 and then stays there. It also serves as the index one past the newest
     * sample.
     */
    public int count;
    public float level;

	public WaveformView(MainActivity activity) {
        super(activity);
        setWillNotDraw(false);
    }

    public final void pushLevel(float value) {
        level = Math.max(0.0f, Math.min(1.0f, value));
        if (count < samples.length) {
            samples[count++] = level;
        } else {
            // Once the buffer is full, each push shifts all 71 older values left by one and writes
            // the new level last.
            System.arraycopy(samples, 1, samples, 0, samples.length - 1);
            samples[samples.length - 1] = level;
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float gap = Math.max(2.0f, 2.0f * density);
        float barWidth = Math.max(2.0f, 3.0f * density);
        int maxBars = samples.length;
        // For example, at density 2 the gap is 4 and a bar is 6 wide. A width of 200 then fits
        // (200 + 4) / 10 = 20 bars, and left0 = 200 - 120 - 76 = 4.
        int visibleBars = Math.max(1, Math.min(maxBars, (int) ((getWidth() + gap) / (barWidth + gap))));
        float left0 = getWidth() - visibleBars * barWidth - (visibleBars - 1) * gap;
        // Bars grow upward from a baseline 4 dp above the bottom, and available is the height
        // between the 4 dp top and bottom margins.
        float centerY = getHeight() - 4.0f * density;
        float available = Math.max(1.0f, getHeight() - 4.0f * density - 4.0f * density);
        float trackLeft = 0;
        float trackTop = 4.0f * density;
        float trackRight = getWidth();
        float trackBottom = getHeight() - 4.0f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(46, 246, 174, 91));
        canvas.drawRoundRect(trackLeft, trackTop, trackRight, trackBottom, 8.0f * density, 8.0f * density, paint);
        paint.setColor(Color.rgb(246, 174, 91));
        for (int index = 0; index < visibleBars; index++) {
            // sourceIndex is negative when fewer samples exist than visible bars. Those slots use
            // 0 and draw at 14% of the available height.
            int sourceIndex = count - visibleBars + index;
            float value = sourceIndex >= 0 ? samples[sourceIndex] : 0.0f;
            // The square root lifts quiet levels. For example, 0.25 gives 0.14 + 0.5 × 0.86 = 0.57
            // of the available height. Every bar is at least 2 px tall.
            float height = Math.max(2.0f, available * (0.14f + (float) Math.sqrt(value) * 0.86f));
            float left = left0 + index * (barWidth + gap);
            float top = centerY - height;
            float right = left + barWidth;
            float bottom = centerY;
            // Alpha rises from left to right, ending at 224 for the newest bar. With 20 bars the
            // oldest gets (int) 7.1 + 82 = 89.
            paint.setColor(Color.argb((int) ((float) (index + 1) / visibleBars * 142.0f) + 82, 246, 174, 91));
            canvas.drawRoundRect(left, top, right, bottom, barWidth * 0.5f, barWidth * 0.5f, paint);
        }
    }
}
