package app.home.magic;

import android.animation.ValueAnimator;

import com.dalrarix.wishware.ui.ManaBarView;

public final class ManaBarUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ManaBarView view;

    public ManaBarUpdateListener(ManaBarView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float fraction = ((Float) animation.getAnimatedValue()).floatValue();
        ManaBarView view = this.view;
        // Moves from the saved to the pending values, rounded to whole units. With saved 100,
        // pending 40 and fraction 0.5 the result is 100 + round(-30) = 70.
        view.wellMana = view.savedWellMana + Math.round((view.pendingWellMana - view.savedWellMana) * fraction);
        view.reserveMana = view.savedReserve + Math.round((view.pendingReserve - view.savedReserve) * fraction);
        view.updateDescriptions();
        view.invalidate();
    }
}
