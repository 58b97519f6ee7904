package app.home.magic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.ui.ManaBarView;

/**
 * Commits final mana values only if this animator is still the view's current one and was not
 * cancelled.
 */
public final class ManaBarAnimatorListener extends AnimatorListenerAdapter {
    public final ManaBarView view;
    public final ValueAnimator animator;
    public boolean cancelled;

    public ManaBarAnimatorListener(ManaBarView view, ValueAnimator animator) {
        this.view = view;
        this.animator = animator;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        ManaBarView view = this.view;
        // The end of a replaced animator is ignored. A cancelled one still clears view.animator,
        // but pendingRestore stays set and the completion does not run.
        if (view.animator == this.animator) {
            view.animator = null;
            if (!this.cancelled) {
                view.wellMana = view.pendingWellMana;
                view.reserveMana = view.pendingReserve;
                view.pendingRestore = false;
                BackgroundActionTask completion = view.balanceRequest;
                view.balanceRequest = null;
                view.updateDescriptions();
                view.invalidate();
                if (completion != null) {
                    completion.run();
                }
            }
        }
    }
}
