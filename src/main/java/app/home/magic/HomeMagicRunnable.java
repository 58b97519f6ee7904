package app.home.magic;

import android.animation.ValueAnimator;

import com.dalrarix.wishware.WishwareActivity;
import com.dalrarix.wishware.HomeInstallListener;
import com.dalrarix.wishware.ui.HomeMagicSurfaceView;

import java.util.Random;

/**
 * Two tasks chosen by id. 0 moves the pointer to a random spot and any other id marks the wordmark
 * ready.
 */
public final class HomeMagicRunnable implements Runnable {
    public final int id;
    public final HomeMagicSurfaceView view;

    public HomeMagicRunnable(HomeMagicSurfaceView view, int id) {
        this.id = id;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                HomeMagicSurfaceView view = this.view;
                Random random = view.random;
                // Does nothing while hidden, in fallback, or when system animations are off.
                if (!view.visible || view.fallback || !ValueAnimator.areAnimatorsEnabled()) {
                    return;
                } else {
                    float x;
                    float y;
                    // After a pause the pointer lands in an upper band, with x from 0.08 to 0.52
                    // and y from 0.03 to 0.17. Otherwise it goes anywhere from 0.04 to 0.96 on
                    // both axes.
                    if (view.paused) {
                        x = (random.nextFloat() * 0.44F) + 0.08F;
                        y = (random.nextFloat() * 0.14F) + 0.03F;
                        view.paused = false;
                    } else {
                        x = (random.nextFloat() * 0.92F) + 0.04F;
                        y = (random.nextFloat() * 0.92F) + 0.04F;
                    }
                    view.setPointer(x, y);
                    // hideRunnable is posted 10 s after every move.
                    view.postDelayed(view.hideRunnable, 10_000);
                    return;
                }
            default:
                HomeMagicSurfaceView surface = this.view;
                // The wordmark is marked ready even while hidden, but the status listener is told
                // only when visible.
                if (!surface.fallback) {
                    surface.wordmarkReady = true;
                    if (surface.visible) {
                        FallbackListener fallbackListener = surface.statusListener;
                        if (fallbackListener != null) {
                            WishwareActivity.presentMagicWordmarkStatic(((HomeInstallListener) fallbackListener).activity);
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
        }
    }
}
