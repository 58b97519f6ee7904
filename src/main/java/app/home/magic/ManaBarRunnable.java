package app.home.magic;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.ui.ManaBarView;

/**
 * Two tasks chosen by id. 0 is a redraw tick and any other id starts the pending mana restore.
 */
public final class ManaBarRunnable implements Runnable {
    public final int id;
    public final ManaBarView view;

    public ManaBarRunnable(ManaBarView view, int id) {
        this.id = id;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                ManaBarView view = this.view;
                // Cleared even when the redraw is skipped.
                view.frameScheduled = false;
                if (view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE && ValueAnimator.areAnimatorsEnabled()) {
                    view.invalidate();
                    return;
                }
                return;
            default:
                ManaBarView manaBar = this.view;
                // Runs only when a restore is pending, no animation is running, the view is
                // settling, and the window is attached, visible and focused. Otherwise
                // pendingRestore stays set.
                if (manaBar.pendingRestore && manaBar.animator == null && manaBar.isSettling() && manaBar.isAttachedToWindow()
                        && manaBar.getWindowVisibility() == View.VISIBLE && manaBar.hasWindowFocus()) {
                    // With animations off the values jump straight to the pending ones.
                    // balanceRequest is nulled before its completion runs.
                    if (!ValueAnimator.areAnimatorsEnabled()) {
                        manaBar.wellMana = manaBar.pendingWellMana;
                        manaBar.reserveMana = manaBar.pendingReserve;
                        manaBar.pendingRestore = false;
                        BackgroundActionTask completion = manaBar.balanceRequest;
                        manaBar.balanceRequest = null;
                        manaBar.updateDescriptions();
                        manaBar.invalidate();
                        if (completion != null) {
                            completion.run();
                        }
                        return;
                    }
                    // Tweens 0 to 1 over 1050 ms. view.animator is set before start so the end
                    // listener can check it is still current.
                    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    manaBar.animator = animator;
                    animator.setDuration(1050);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(new ManaBarUpdateListener(manaBar));
                    animator.addListener(new ManaBarAnimatorListener(manaBar, animator));
                    animator.start();
                    return;
                }
                return;
        }
    }
}
