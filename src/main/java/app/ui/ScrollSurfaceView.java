/*
 * A SurfaceView that passes its drawing surface to native code and turns vertical touch drags into
 * native scroll calls. Each of the three surface callbacks queues its work on the activity's
 * nativeExecutor instead of doing it inline. Touch handling follows one active pointer. Each move
 * sends the raw y delta to MainActivity.scrollNative. A release with no movement resets focus and
 * scrolls to the bottom. A fast release after passing the touch slop starts an OverScroller fling.
 * That fling is driven by posting TaskRunnable kind 8, the same task that stepFling re-posts each
 * frame while the scroller is running, and lastFlingY carries the position between frames.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import app.dispatch.TaskRunnable;
import com.dalrarix.wishware.terminal.MainActivity;

public final class ScrollSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public final MainActivity activity;
    /**
     * touchSlop and the two fling velocity limits are density-scaled values read once from
     * ViewConfiguration.
     */
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final OverScroller scroller;

	public ScrollSurfaceView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        ViewConfiguration viewConfig = ViewConfiguration.get(activity);
        this.touchSlop = viewConfig.getScaledTouchSlop();
        this.minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
        this.scroller = new OverScroller(activity);
        getHolder().addCallback(this);
    }

    public VelocityTracker velocityTracker;
    public float downY;
    public float lastY;
    /**
     * A value of -1 means no pointer is being tracked.
     */
    public int activePointerId = -1;
    public boolean dragging;
    public boolean moved;
    public int lastFlingY;

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Force-finishing stops any running fling, so a new touch catches the content.
                // stepFling then sees computeScrollOffset return false and stops re-posting.
                scroller.forceFinished(true);
                activePointerId = event.getPointerId(0);
                downY = lastY = event.getY(0);
                dragging = false;
                moved = false;
                // A tracker is obtained for each gesture and recycled when the gesture ends in UP
                // or CANCEL.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(event);
                int pointerIndex = event.findPointerIndex(activePointerId);
                // If the tracked pointer is gone, for example after it lifted with no replacement
                // and activePointerId became -1, the move is ignored.
                if (pointerIndex < 0) return true;
                float y = event.getY(pointerIndex);
                float delta = y - lastY;
                lastY = y;
                // Scrolling follows the finger from the first pixel, even inside the slop. The
                // dragging flag only decides whether a release can fling, and moved only rules out
                // a tap.
                if (delta != 0f) {
                    MainActivity.scrollNative(delta);
                    moved = true;
                }
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) velocityTracker.addMovement(event);
                // Only an UP with no non-zero delta counts as a tap, so a CANCEL never triggers
                // focus reset.
                if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap without movement
                    activity.resetFocus(true);
                    MainActivity.scrollToBottom();
                } else if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP && velocityTracker != null) {
                    // Units of 1000 make the velocity pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float yVelocity = velocityTracker.getYVelocity(activePointerId);
                    // The velocity is clamped both ways. For example, with a maximum of 8000, a
                    // velocity of -12000 becomes -8000. Anything below minFlingVelocity in
                    // magnitude starts no fling.
                    int velocity = (int) Math.max(-maxFlingVelocity, Math.min(maxFlingVelocity, yVelocity));
                    if (Math.abs(velocity) >= minFlingVelocity) {
                        // The fling starts at y 0 with bounds of ±240000, so the scroller only
                        // tracks a relative offset. lastFlingY is reset to 0 so the first step
                        // measures from that same start.
                        lastFlingY = 0;
                        scroller.fling(0, 0, 0, velocity, 0, 0, -240000, 240000);
						postOnAnimation(new TaskRunnable(this, 8));
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                dragging = false;
                moved = false;
                activePointerId = -1;
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                int removedIndex = event.getActionIndex();
                if (event.getPointerId(removedIndex) == activePointerId) {
                    // If pointer index 0 lifted, index 1 takes over; otherwise index 0 does. downY
                    // and lastY are reset to the new pointer's y so the next move does not jump by
                    // the distance between the fingers.
                    int replacementIndex = removedIndex == 0 ? 1 : 0;
                    if (replacementIndex < event.getPointerCount()) {
                        activePointerId = event.getPointerId(replacementIndex);
                        lastY = downY = event.getY(replacementIndex);
                    } else {
                        activePointerId = -1;
                    }
                }
                return true;
        }
        return true;
    }

	// Advances a running fling and forwards the scrolled distance each animation frame
	public static void stepFling(ScrollSurfaceView view) {
		var scroller = view.scroller;
		// This returns false once the fling ends or is force-finished, which breaks the chain of
		// re-posted steps.
		if (!scroller.computeScrollOffset()) {
			return;
		}
		int y = scroller.getCurrY();
		// The scroller reports positions from the fling start, so only the change since the last
		// frame is forwarded. For example, positions 0, 35, 62 send 35 and then 27.
		int dy = y - view.lastFlingY;
		view.lastFlingY = y;
		if (dy != 0) {
			MainActivity.scrollNative(dy);
		}
		view.postOnAnimation(new TaskRunnable(view, 8));
	}

	@Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        activity.nativeExecutor.execute(new TaskRunnable(surface, 7));
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Surface surface = holder.getSurface();
        // The surface, width and height are captured now and handed to native code on the
        // executor.
        activity.nativeExecutor.execute(() -> {
            MainActivity.surfaceChanged(surface, width, height);
        });
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        activity.nativeExecutor.execute(new MainActivityDispatcher(4));
    }
}
