/*
 * Custom view that draws a filled circle with a microphone outline, keeping its colours and
 * accessibility text in step with a RecorderState. setState turns null into IDLE, picks the
 * content description from the state's ordinal and calls invalidate. onDraw switches on the same
 * ordinal to choose the fill and icon colours, so the two switches must agree. The paint and oval
 * objects are created once and reused on every draw.
 */
package com.dalrarix.wishware.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import voice.RecorderState;

/** Round microphone button whose colour and description follow the recorder state. */
public final class MicButtonView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    public RecorderState state = RecorderState.IDLE;

    public MicButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        // The description is set before the first draw.
        setState(RecorderState.IDLE);
    }

    public void setState(RecorderState next) {
        // A null argument becomes IDLE, so onDraw always has a state to switch on.
        state = next == null ? RecorderState.IDLE : next;
        // Ordinals: 1 recording, 2 transcribing, 3 failed, anything else idle.
        switch (state.ordinal()) {
            case 1: setContentDescription("Stop recording and transcribe"); break;
            case 2: setContentDescription("Submitting voice input for transcription"); break;
            case 3: setContentDescription("Voice input failed"); break;
            default: setContentDescription("Record voice input"); break;
        }
        invalidate();
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        // The radius is 42% of the shorter side, at least 1px. For a 100x80 view that is 80 × 0.42
        // = 33.6px.
        float radius = Math.max(1f, Math.min(getWidth(), getHeight()) * 0.42f);
        int fill;
        int icon = Color.WHITE;
        switch (state.ordinal()) {
            case 1: fill = Color.rgb(36, 144, 91); break;
            case 2: fill = Color.rgb(20, 115, 230); break;
            case 3: fill = Color.rgb(180, 35, 24); break;
            // The idle state uses a dark grey fill and a light grey icon instead of white.
            default: fill = Color.rgb(58, 58, 58); icon = Color.rgb(236, 236, 236); break;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawCircle(centerX, centerY, radius, paint);
        // The capsule is 8×15dp, placed 62% above the centre and 38% below. At density 2 it spans
        // centerY−18.6 to centerY+11.4px and is 16px wide.
        float capsuleWidth = 8f * density;
        float capsuleHeight = 15f * density;
        oval.set(centerX - capsuleWidth * 0.5f, centerY - capsuleHeight * 0.62f, centerX + capsuleWidth * 0.5f, centerY + capsuleHeight * 0.38f);
        paint.setColor(icon);
        // The paint changes from fill to a rounded 2dp stroke for the icon outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawRoundRect(oval, capsuleWidth * 0.5f, capsuleWidth * 0.5f, paint);
        float stem = 2f * density;
        // A sweep of 180° from 0° draws the lower half of the oval, a cup under the capsule 14dp
        // wide that reaches 9dp below the centre.
        canvas.drawArc(centerX - 7f * density, centerY - stem, centerX + 7f * density, centerY + 9f * density, 0, 180, false, paint);
        // The stem runs from 7.5dp to 11dp below the centre, and the next line draws an 8dp base
        // across its bottom.
        canvas.drawLine(centerX, centerY + 7.5f * density, centerX, centerY + 11f * density, paint);
        canvas.drawLine(centerX - 4f * density, centerY + 11f * density, centerX + 4f * density, centerY + 11f * density, paint);
    }
}
