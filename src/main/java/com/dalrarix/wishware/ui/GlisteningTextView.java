/*
 * Sweeps a three-character colour highlight across the view's text once every 5 s. updateGlisten
 * works from a phase within the 5 s period. During the first second it renders fullText as a
 * SpannableString with base, accent and highlight colours and posts glisteningTick 70 ms later.
 * For the rest of the period it restores plain text and posts glisteningTick for the start of the
 * next period. The glistening flag records whether spans are on screen, so plain text is restored
 * only once. Suppression hides the text with a transparent colour and stops the loop, and
 * detaching removes the pending tick.
 */
package com.dalrarix.wishware.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import app.dispatch.TaskRunnable;

import com.dalrarix.wishware.R;

public final class GlisteningTextView extends TextView {
    private static final long GLISTEN_PERIOD_MS = 5_000L;
    private static final long GLISTEN_SWEEP_MS = 1_000L;
    private static final long GLISTEN_TICK_MS = 70L;

    public final int baseColor;
    public final int accentColor;
    public final int highlightColor;

    /**
     * At most one instance is pending, because every path that posts it removes it first.
     */
    public final TaskRunnable glisteningTick = new TaskRunnable(this, 9);
    public boolean visualSuppressed;
    /**
     * Captured from getText() on attach and used as the source for every frame. Text set later is
     * not picked up until the next attach, except when fullText is still empty in
     * setVisualSuppressed.
     */
    public String fullText = "";
    public boolean glistening;

    public GlisteningTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
        baseColor = context.getColor(R.color.floof_text);
        accentColor = context.getColor(R.color.floof_teal);
        highlightColor = context.getColor(R.color.floof_warm_light);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        fullText = getText().toString();
        if (!visualSuppressed) updateGlisten();
    }

    public void setVisualSuppressed(boolean suppressed) {
        // Repeating the current value does nothing, which avoids needlessly resetting the text and
        // the loop.
        if (visualSuppressed == suppressed) return;
        visualSuppressed = suppressed;
        removeCallbacks(glisteningTick);
        // Any half-drawn sweep is replaced with plain text before the colour changes.
        if (fullText.isEmpty()) fullText = getText().toString();
        setText(fullText);
        glistening = false;
        if (suppressed) {
            // A transparent colour hides the text while the view keeps its size in the layout.
            setTextColor(Color.TRANSPARENT);
        } else {
            setTextColor(baseColor);
            updateGlisten();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        removeCallbacks(glisteningTick);
        super.onDetachedFromWindow();
    }

    public void updateGlisten() {
        removeCallbacks(glisteningTick);
        // Removing the callback before this check makes detaching, empty text or suppression end
        // the loop.
        if (!isAttachedToWindow() || fullText.isEmpty() || visualSuppressed) return;
        boolean animationsDisabled;
        try {
            // A duration scale of 0 shows static text. If the setting is missing, the default is
            // 1, and if the lookup throws, animation stays enabled.
            animationsDisabled = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (RuntimeException ignored) {
            animationsDisabled = false;
        }
        if (animationsDisabled) {
            if (glistening) {
                setTextColor(baseColor);
                setText(fullText);
                glistening = false;
            }
            return;
        }

        // For example, an uptime of 12_400 gives a phase of 2_400. That is at least 1_000, so
        // plain text is shown and the next tick comes after 2_600 ms, at the start of the next
        // period.
        long phase = SystemClock.uptimeMillis() % GLISTEN_PERIOD_MS;
        if (phase >= GLISTEN_SWEEP_MS) {
            if (glistening) {
                setTextColor(baseColor);
                setText(fullText);
                glistening = false;
            }
            postDelayed(glisteningTick, GLISTEN_PERIOD_MS - phase);
            return;
        }

        // A three-character highlight sweeps across the text during the first part of each period.
        int center = Math.round(phase / (float) GLISTEN_SWEEP_MS * (fullText.length() + 2));
        // For "hello" (5 chars) at phase 500, center is round(0.5 × 7) = 4, so indices 2, 3 and 4
        // get accent, highlight and accent. center runs from 0 to 7, so the band enters at the
        // left and leaves past the end.
        SpannableString spannable = new SpannableString(fullText);
        // The explicit base span keeps characters outside the band in baseColor whatever the
        // view's current text colour is.
        spannable.setSpan(new ForegroundColorSpan(baseColor), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setCharColor(spannable, center - 2, accentColor);
        setCharColor(spannable, center - 1, highlightColor);
        setCharColor(spannable, center, accentColor);
        setText(spannable, BufferType.SPANNABLE);
        glistening = true;
        // At 70 ms per tick, the one-second sweep draws about 14 frames.
        postDelayed(glisteningTick, GLISTEN_TICK_MS);
    }

    public static void setCharColor(SpannableString spannable, int index, int color) {
        // Indices off either end are skipped, which lets the band be partly outside the text at
        // the start and end of a sweep.
        if (index < 0 || index >= spannable.length()) return;
        spannable.setSpan(new ForegroundColorSpan(color), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
