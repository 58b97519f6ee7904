/*
 * Draws a compact mana panel with an optional rounded background, a header showing the well count
 * or a status word, a rounded bar filled in proportion to well mana over the target, and a footer
 * showing today's spending and a reserve summary. Callers set the state and the public counts,
 * then call updateDescriptions so the cached reserve label and the accessibility text match them.
 * onDraw keeps itself repainting through frameRunnable on a 7.5 s cycle. The frameScheduled flag
 * stops scheduleFrame from posting again while it is set. Attach, visibility and focus changes
 * restart or cancel these posts and any running animator.
 */
package com.dalrarix.wishware.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import chat.ActionClickListener;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.R;

import app.home.magic.ManaBarRunnable;

import java.text.NumberFormat;
import java.util.Locale;

public final class ManaBarView extends View {

    /**
     * Only READY shows counts, fills the bar and shows the reserve label; setState refuses both
     * UNSET and READY.
     */
    public static final int STATE_UNSET = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_CHECKING = 2;
    private static final int STATE_SIGNED_OUT = 3;
    private static final int STATE_UNAVAILABLE = 4;

    /**
     * Frames run fast during the first SNAP_REFRESH_MS of each IDLE_REFRESH_MS period, then wait
     * for the next period. LIVE_REFRESH_MS is the delay used by scheduleRefresh.
     */
    private static final long IDLE_REFRESH_MS = 7500L;
    private static final long SNAP_REFRESH_MS = 2800L;
    private static final long LIVE_REFRESH_MS = 150L;

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF panelRect = new RectF();
    public final RectF barRect = new RectF();
    public final RectF blobRect = new RectF();
    public final Path clipPath = new Path();
    /**
     * Both posts are removed on detach and when the window is hidden; the refresh post is also
     * removed on focus loss.
     */
    public final ManaBarRunnable frameRunnable = new ManaBarRunnable(this, 0);
    public final ManaBarRunnable refreshRunnable = new ManaBarRunnable(this, 1);
    public final float density;
    public final float scaledDensity;
    /**
     * Rebuilt in onSizeChanged. Until then they are null, and the paints draw their plain colour.
     */
    public LinearGradient backgroundShader;
    public LinearGradient trackShader;
    public LinearGradient fillShader;

    public Typeface typeface = Typeface.create(getResources().getFont(R.font.wishware_ui), Typeface.BOLD);
    /**
     * The full-well size is the bar's denominator and the unit for reserve wells; setState resets
     * it to 2000. reserveText divides by it, so it must be non-zero there.
     */
    public long wellTarget = 2000L;
    public long wellMana;
    public long reserveMana;
    public long spentToday;
    /**
     * These are the values stopAnimation(true) puts back on screen. isSettling compares the
     * pending values against them and against maxWell.
     */
    public long savedWellMana;

    public long pendingWellMana;
    public long pendingReserve;
    public long maxWell;
    public long savedReserve;

    public int state = STATE_CHECKING;
    public boolean panelVisible = true;
    /**
     * While this is set, losing focus or visibility restores the saved values instead of
     * discarding them; stopAnimation(false) clears it together with balanceRequest.
     */
    public boolean pendingRestore;
    public boolean frameScheduled;
    public long animationStart;
    public ValueAnimator animator;
    public android.view.View.OnClickListener signedOutClickListener;
    public BackgroundActionTask balanceRequest;
    /**
     * Cached by updateDescriptions and drawn in the READY footer, so it goes stale until
     * updateDescriptions runs again after reserveMana or wellTarget changes.
     */
    public String reserveLabel;

    public ManaBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        //Gradients and the highlight sweep are drawn on a hardware layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setOnClickListener(new ActionClickListener(this, 1));
        // The default state is CHECKING, so the view starts neither clickable nor focusable.
        updateClickable();

        // Fills reserveLabel before the first draw and gives the CHECKING description from the
        // start.
        updateDescriptions();
    }

    public void setTypeface(Typeface nextTypeface) {
        if (nextTypeface == null) return;
        typeface = Typeface.create(nextTypeface, Typeface.BOLD);
        invalidate();
    }

    public void setPanelVisible(boolean visible) {
        if (panelVisible == visible) return;
        panelVisible = visible;
        invalidate();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarting the clock makes the highlight sweep begin from the left on attach; the first
        // frame is posted 33 ms later.
        animationStart = SystemClock.uptimeMillis();
        scheduleFrame(33);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Once its posts are removed, frameScheduled must be cleared, or scheduleFrame would never
        // post again after reattach. Stopping without restore drops pendingRestore and
        // balanceRequest.
        removeCallbacks(frameRunnable);
        removeCallbacks(refreshRunnable);
        stopAnimation(false);
        frameScheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Math.max(1f, …) keeps gradient endpoints apart when the view has zero size. The fill
        // gradient spans 23–35 dp vertically, the same band barRect uses in onDraw, so the two
        // must change together.
        backgroundShader = new LinearGradient(
                0f, 0f, Math.max(1f, width), Math.max(1f, height),
                new int[]{Color.rgb(7, 21, 27), Color.rgb(5, 14, 20), Color.rgb(6, 20, 24)},
                new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP);
        float insetX = 11f * density;
        trackShader = new LinearGradient(insetX, 0, Math.max(12f * density, width - insetX), 0,
                Color.rgb(5, 17, 22), Color.rgb(7, 29, 32), Shader.TileMode.CLAMP);
        fillShader = new LinearGradient(0, 23f * density, 0, 35f * density,
                new int[]{Color.rgb(68, 213, 193), Color.rgb(18, 167, 151), Color.rgb(7, 111, 107)},
                new float[]{0f, 0.54f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        boolean animatorsEnabled = ValueAnimator.areAnimatorsEnabled();
        // floorMod keeps elapsed in 0..7499. For example, 9000 ms after the start gives 1500, a
        // sweep progress of 1500/2800 ≈ 0.54. With animators off, the sweep is frozen at 0.42 and
        // no frames are scheduled.
        long elapsed = Math.floorMod(now - animationStart, IDLE_REFRESH_MS);
        //Highlight sweep progress, or -1 while waiting for the next sweep.
        float pulseProgress = animatorsEnabled ? pulseProgress(elapsed) : 0.42f;

        if (panelVisible) {
            // The 1 dp inset keeps the 0.7 dp outline inside the view bounds.
            float left = 1f * density;
            float top = 1f * density;
            float right = getWidth() - left;
            float bottom = getHeight() - top;

            panelRect.set(left, top, right, bottom);
            float radius = 13f * density;

            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setShader(backgroundShader);
            backgroundPaint.setAlpha(245);
            canvas.drawRoundRect(panelRect, radius, radius, backgroundPaint);
            // The shader and alpha are reset so the next use of this paint starts plain.
            backgroundPaint.setShader(null);
            backgroundPaint.setAlpha(255);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(0.7f * density);
            strokePaint.setColor(Color.argb(72, 74, 170, 162));
            canvas.drawRoundRect(panelRect, radius, radius, strokePaint);
        }

        float horizontalInset = 11f * density;
        float panelRight = getWidth() - horizontalInset;

        textPaint.setShader(null);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(9f * scaledDensity);
        textPaint.setColor(Color.rgb(104, 188, 176));
        textPaint.setTextAlign(Paint.Align.LEFT);
        float headerBaseline = 17f * density;
        canvas.drawText("MANA", horizontalInset, headerBaseline, textPaint);

        String rightText;
        if (state == STATE_CHECKING) rightText = "CHECKING…";
        else if (state == STATE_SIGNED_OUT) rightText = "NO MANA";
        else if (state == STATE_UNAVAILABLE) rightText = "UNAVAILABLE";
        else rightText = formatCount(wellMana) + " / " + formatCount(wellTarget);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(11f * scaledDensity);
        textPaint.setColor(Color.rgb(216, 244, 239));
        canvas.drawText(rightText, panelRight, headerBaseline, textPaint);

        float barLeft = horizontalInset;
        float barRight = getWidth() - horizontalInset;
        barRect.set(barLeft, 23f * density, barRight, 35f * density);
        float barRadius = barRect.height() * 0.5f;

        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setShader(trackShader);
        canvas.drawRoundRect(barRect, barRadius, barRadius, trackPaint);

        // The fraction is capped at 1, so mana above the target draws a full bar. For example, 500
        // of 2000 gives 0.25, a fill to a quarter of the bar width.
        float filledFraction = state == STATE_READY
                ? Math.min(1f, (float) wellMana / wellTarget)
                : 0f;
        float fillRight = barRect.left + barRect.width() * filledFraction;

        if (filledFraction > 0f) {
            int layer = canvas.save();
            clipPath.reset();
            clipPath.addRoundRect(barRect, barRadius, barRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            // Clips first to the rounded bar and then to the fill width. The clip is at least 3 dp
            // wide, so a tiny balance still shows a rounded sliver.
            canvas.clipRect(
                    barRect.left,
                    barRect.top,
                    Math.max(barRect.left + 3f * density, fillRight),
                    barRect.bottom);

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setShader(fillShader);
            canvas.drawRoundRect(barRect, barRadius, barRadius, fillPaint);

            //Gloss over the top half of the fill, then a highlight sweeping along it.
            strokePaint.setShader(new LinearGradient(
                    0f, barRect.top, 0f, barRect.centerY(),
                    Color.argb(82, 235, 255, 250), Color.TRANSPARENT, Shader.TileMode.CLAMP));
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(barRect, barRadius, barRadius, strokePaint);

            // Runs only during the sweep window and when the fill is at least 8 dp wide. Travel is
            // the fill width plus two highlight widths, so the band sits wholly left of the bar at
            // 0 and wholly past the fill at 1. For example, with a fill of 100 and a highlight
            // width of 36, progress 0.5 puts the centre at left + 50.
            if (pulseProgress >= 0f && fillRight - barRect.left >= 8f * density) {
                float width = fillRight - barRect.left;
                float highlightWidth = Math.max(barRect.height() * 3f, barRect.width() * 0.12f);
                float travel = width + highlightWidth * 2f;
                float centerX = barRect.left - highlightWidth
                        + travel * pulseProgress;
                strokePaint.setShader(new LinearGradient(
                        centerX - highlightWidth, 0f,
                        centerX + highlightWidth, 0f,
                        new int[]{Color.TRANSPARENT, Color.rgb(244, 211, 167), Color.TRANSPARENT},
                        null, Shader.TileMode.CLAMP));
                strokePaint.setAlpha(205);
                strokePaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(barRect, barRect.height() * 0.5f, barRect.height() * 0.5f, strokePaint);
                strokePaint.setShader(null);
                strokePaint.setAlpha(255);
            }
            strokePaint.setShader(null);
            // Restoring before the droplet lets it straddle the fill edge, from 2.5 dp inside to 1
            // dp past, outside the clip.
            canvas.restoreToCount(layer);

            //A droplet at the front edge of the fill.
            float blobSize = 1f * density;
            blobRect.set(fillRight - 2.5f * density, barRect.top + blobSize,
                    fillRight + blobSize, barRect.bottom - blobSize);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(Color.argb(64, 209, 255, 245));
            canvas.drawOval(blobRect, strokePaint);
        }

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setShader(null);
        trackPaint.setStrokeWidth(0.65f * density);
        // The outline turns amber only when READY with reserve mana.
        trackPaint.setColor(state == STATE_READY && reserveMana > 0
                ? Color.argb(145, 239, 198, 135)
                : Color.argb(86, 77, 174, 165));
        canvas.drawRoundRect(barRect, barRadius, barRadius, trackPaint);

        float secondaryY = 46f * density;
        float secondaryRight = getWidth() - horizontalInset;
        textPaint.setShader(null);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(7.3f * scaledDensity);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.rgb(122, 143, 166));
        // Today's spending is shown in every state, and setState does not reset it.
        canvas.drawText("SPENT TODAY " + formatCount(spentToday), horizontalInset, secondaryY, textPaint);

        String secondaryText;
        if (state == STATE_READY) secondaryText = reserveLabel;
        else if (state == STATE_CHECKING) secondaryText = "CHECKING BALANCE";
        else if (state == STATE_SIGNED_OUT) secondaryText = "SIGN IN FOR BALANCE";
        else secondaryText = "BALANCE UNAVAILABLE";
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // setState zeroes reserveMana, so states other than READY always get the teal colour.
        textPaint.setColor(reserveMana > 0 ? Color.rgb(229, 190, 132) : Color.rgb(99, 163, 155));
        canvas.drawText(secondaryText, secondaryRight, secondaryY, textPaint);

        if (animatorsEnabled) {
            // Inside the sweep, the next frame comes in 33 ms; otherwise it waits for the cycle to
            // restart. For example, at elapsed 5000 the next frame comes in 2500 ms.
            long nextMs = elapsed < SNAP_REFRESH_MS
                    ? 33L
                    : IDLE_REFRESH_MS - elapsed;
            scheduleFrame(nextMs);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleRefresh();
            return;
        }
        // On focus loss, the refresh is cancelled and stopAnimation(true) puts the saved values
        // back if a restore is pending.
        removeCallbacks(refreshRunnable);
        stopAnimation(true);
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // When visible, the clock restarts so the sweep plays at once, and frames and the
            // refresh resume. Hiding cancels both and clears frameScheduled.
            animationStart = SystemClock.uptimeMillis();
            scheduleFrame(33);
            scheduleRefresh();
            return;
        }
        removeCallbacks(frameRunnable);
        removeCallbacks(refreshRunnable);
        stopAnimation(true);
        frameScheduled = false;
    }

    private float pulseProgress(long elapsed) {
        // Returns -1 after the sweep window. For example, 1400 ms gives 0.5, and 3000 ms gives -1.
        if (elapsed >= SNAP_REFRESH_MS) return -1f;
        return (float) elapsed / SNAP_REFRESH_MS;
    }

    private String reserveText(long mana) {
        // With a target of 2000: 1500 gives "<1 WELL", 2000 gives "1 WELL", 4000 gives "2 WELLS",
        // and 5000 gives "2+ WELLS".
        if (mana <= 0L) return "NO RESERVE";
        long reserveWells = mana / wellTarget;
        long remainder = mana % wellTarget;
        String wellLabel;
        if (reserveWells == 0L) wellLabel = "<1 WELL";
        else if (reserveWells == 1L && remainder == 0L) wellLabel = "1 WELL";
        else wellLabel = formatCount(reserveWells) + (remainder == 0L ? "" : "+") + " WELLS";
        return "✦ +" + formatCount(mana) + " RESERVE · " + wellLabel;
    }

    public static String formatCount(long value) {
        // Always uses US grouping, so 1234567 becomes "1,234,567" whatever the device locale.
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    public final void scheduleRefresh() {
        // Posts only when every condition holds. Removing first leaves at most one refresh pending
        // from this method.
        if (pendingRestore && animator == null && isSettling()
                && isAttachedToWindow() && getWindowVisibility() == VISIBLE
                && hasWindowFocus()) {
            removeCallbacks(refreshRunnable);
            postDelayed(refreshRunnable, LIVE_REFRESH_MS);
        }
    }

    public final boolean isSettling() {
        // Requires the well to be rising, the reserve falling, and both pending values to sum to
        // maxWell. For example, maxWell 3000 with saved 1000/2500 and pending 1200/1800 returns
        // true.
        return state == STATE_READY && pendingWellMana > savedWellMana
                && pendingReserve < savedReserve
                && pendingWellMana <= maxWell
                && pendingReserve == maxWell - pendingWellMana;
    }

    public final void scheduleFrame(long delayMs) {
        if (frameScheduled || !isAttachedToWindow()
                || getWindowVisibility() != VISIBLE || !ValueAnimator.areAnimatorsEnabled()) return;
        frameScheduled = true;
        postDelayed(frameRunnable, Math.max(1L, delayMs));
    }

    public final void stopAnimation(boolean restoreVisibleState) {
        if (animator != null) {
            ValueAnimator oldAnimator = animator;
            // The field is cleared before cancel, so code reached from cancel sees no running
            // animator.
            animator = null;
            oldAnimator.cancel();
        }
        // A restore keeps pendingRestore set, so a later scheduleRefresh can continue; otherwise
        // the pending work is dropped.
        if (restoreVisibleState && pendingRestore) {
            wellMana = savedWellMana;
            reserveMana = savedReserve;
            updateDescriptions();
            invalidate();
        } else {
            pendingRestore = false;
            balanceRequest = null;
        }
    }

    public final void setState(int nextState) {
        if (nextState == STATE_UNSET || nextState == STATE_READY) {
            throw new IllegalArgumentException("Invalid mana well state");
        }
        // Stops without restore, then zeroes the counts; spentToday is kept as it was.
        stopAnimation(false);
        state = nextState;
        updateClickable();
        wellTarget = 2000L;
        wellMana = 0L;
        reserveMana = 0L;
        maxWell = 0L;
        updateDescriptions();
        invalidate();
    }

    public final void updateClickable() {
        // Only SIGNED_OUT with a listener set makes the view a click and focus target.
        boolean clickable = state == STATE_SIGNED_OUT
                && signedOutClickListener != null;
        setClickable(clickable);
        setFocusable(clickable);
    }

    public void setSignedOutClickListener(View.OnClickListener listener) {
        signedOutClickListener = listener;
        updateClickable();
    }

    public final void updateDescriptions() {
        // Rebuilds the cached footer label. The content description reads counts only for READY
        // and states.
        reserveLabel = reserveText(reserveMana);
        String description;
        if (state == STATE_CHECKING) {
            description = "Checking your real Mana balance.";
        } else if (state == STATE_SIGNED_OUT) {
            description = "No Mana. Please sign in to use your real Mana balance. Full Well target "
                    + formatCount(wellTarget) + ".";
        } else if (state == STATE_UNAVAILABLE) {
            description = "Mana balance is temporarily unavailable. Full Well target "
                    + formatCount(wellTarget) + ".";
        } else {
            description = formatCount(wellMana) + " of " + formatCount(wellTarget)
                    + " mana in the current well. Spent today "
                    + formatCount(spentToday) + ". Reserve mana "
                    + formatCount(reserveMana) + ".";
        }
        setContentDescription(description);
    }
}
