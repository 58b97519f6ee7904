package app.home.magic;

import android.os.SystemClock;
import android.view.Choreographer;

import com.dalrarix.wishware.ui.HomeMagicSurfaceView;

public final class HomeFrameCallback implements Choreographer.FrameCallback {
    public final HomeMagicSurfaceView view;

    public HomeFrameCallback(HomeMagicSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        HomeMagicSurfaceView view = this.view;
        // Cleared on every frame, even when hidden or in fallback, where no further frame is
        // scheduled.
        view.frameScheduled = false;
        if (view.visible && !view.fallback) {
            // Before the deadline frames are scheduled with no delay, and after it 50 ms apart.
            boolean active = SystemClock.uptimeMillis() < view.deadline;
            view.requestRedraw(active);
            view.scheduleFrame(active ? 0L : 50L);
        }
    }
}
