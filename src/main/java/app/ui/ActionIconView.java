/*
 * Draws a small icon inside a clickable view, with the picture set by the mode fixed at
 * construction. Mode 1 strokes a ring of eight short spokes around two circles. Mode 2 draws a
 * tinted system microphone drawable, or a hand-drawn microphone if that drawable is null. Any
 * other mode fills an arrow-shaped path. The mutable state field only changes the colour, and only
 * in mode 2, so a caller that changes state has to invalidate the view before the new colour
 * appears.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalrarix.wishware.terminal.MainActivity;

public final class ActionIconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Drawable icon;
    public final Path path = new Path();
    public final int mode;
    public int state;

	public ActionIconView(MainActivity activity, int mode) {
        super(activity);
        this.mode = mode;
        Drawable drawable = null;
        if (mode == 2) drawable = activity.getDrawable(android.R.drawable.ic_btn_speak_now);
        // mutate() gives this view its own drawable state, so the setTint call in onDraw does not
        // tint other drawables loaded from the same resource.
        icon = drawable == null ? null : drawable.mutate();
        setClickable(true);
    }

    /**
     * In mode 2, states 1, 2 and 3 map to green, blue and red. Every other state, and every other
     * mode, gives white.
     */
    public final int stateColor() {
        if (mode == 2) {
            if (state == 1) return Color.rgb(95, 215, 138);
            if (state == 2) return Color.rgb(112, 174, 255);
            if (state == 3) return Color.rgb(255, 103, 103);
        }
        return Color.WHITE;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        // Every shape is scaled from size, which is 48% of the shorter side. For example, a 100x60
        // view gives size 28.8 and a stroke width of max(2, 3.744), about 3.74 px.
        float size = Math.min(w, h) * 0.48f;
        // The style is set back to STROKE on every frame because the arrow branch below leaves the
        // shared paint in FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2.0f, size * 0.13f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(stateColor());
        if (mode == 1) {
            float radius = size * 0.58f;
            float coreRadius = size * 0.24f;
            for (int index = 0; index < 8; index++) {
                // The angle steps by 45 degrees. Each spoke runs from 78% to 100% of radius, so it
                // is a short tick and not a line from the centre.
                double angle = Math.PI * 2.0 * index / 8.0;
                float x1 = cx + (float) Math.cos(angle) * radius * 0.78f;
                float y1 = cy + (float) Math.sin(angle) * radius * 0.78f;
                float x2 = cx + (float) Math.cos(angle) * radius;
                float y2 = cy + (float) Math.sin(angle) * radius;
                canvas.drawLine(x1, y1, x2, y2, paint);
            }
            canvas.drawCircle(cx, cy, radius * 0.68f, paint);
            canvas.drawCircle(cx, cy, coreRadius, paint);
            return;
        }
        if (mode == 2) {
            Drawable drawable = icon;
            if (drawable != null) {
                // The drawable is sized from 68% of the shorter side and not from size, so it is
                // larger than the hand-drawn fallback.
                int iconSize = (int) (Math.min(getWidth(), getHeight()) * 0.68f);
                int left = (int) (cx - iconSize * 0.5f);
                int top = (int) (cy - iconSize * 0.5f);
                drawable.setTint(stateColor());
                drawable.setBounds(left, top, left + iconSize, top + iconSize);
                drawable.draw(canvas);
                return;
            }
            // The fallback microphone is built from a rounded capsule, a 140-degree arc under it,
            // a stem and a base line, all stroked in the current state colour.
            float micWidth = size * 0.45f;
            float micHeight = size * 0.72f;
            canvas.drawRoundRect(cx - micWidth * 0.5f, cy - micHeight * 0.64f, cx + micWidth * 0.5f, cy + micHeight * 0.22f, micWidth * 0.45f, micWidth * 0.45f, paint);
            canvas.drawArc(cx - size * 0.48f, cy - size * 0.20f, cx + size * 0.48f, cy + size * 0.72f, 20.0f, 140.0f, false, paint);
            canvas.drawLine(cx, cy + size * 0.54f, cx, cy + size * 0.78f, paint);
            canvas.drawLine(cx - size * 0.24f, cy + size * 0.78f, cx + size * 0.24f, cy + size * 0.78f, paint);
            return;
        }
        // The path is a reused field, so it has to be reset first. Without the reset, the arrow
        // outlines from earlier frames would pile up in it.
        path.reset();
        path.moveTo(cx - size * 0.62f, cy - size * 0.46f);
        path.lineTo(cx + size * 0.68f, cy);
        path.lineTo(cx - size * 0.62f, cy + size * 0.46f);
        path.lineTo(cx - size * 0.28f, cy + size * 0.04f);
        path.lineTo(cx + size * 0.10f, cy);
        path.lineTo(cx - size * 0.28f, cy - size * 0.04f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }
}
