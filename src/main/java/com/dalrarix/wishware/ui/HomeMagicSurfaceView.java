/*
 * Shows an OpenGL background in a TextureView and renders it on a HomeGlRenderThread. The surface
 * callbacks start, resize and stop that thread. The view talks to it only by setting the thread's
 * running, wakeRequested, frameDirty, width, height and sizeDirty fields under its lock, then
 * calling notifyAll. Touches go through setPointer, which writes normalized coordinates into the
 * shared HomeMagicRenderer. It then either wakes the thread once, when animators are disabled, or
 * extends a deadline that keeps Choreographer callbacks through frameCallback. visible and
 * fallback gate both frame scheduling and thread startup, and setStatusListener reports fallback
 * or wordmark readiness to the host activity.
 */
package com.dalrarix.wishware.ui;

import app.assets.ProvisioningMonitor;
import app.home.magic.FallbackListener;
import app.home.magic.HomeFrameCallback;
import app.home.magic.HomeGlRenderThread;
import app.home.magic.HomeMagicRenderer;
import app.home.magic.HomeMagicRunnable;
import app.alvilia.ViewUpdateRunnable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.TextureView;

import com.dalrarix.wishware.HomeInstallListener;
import com.dalrarix.wishware.WishwareActivity;

import java.util.Random;

public final class HomeMagicSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * The same instance is handed to each render thread, so pointer and typeface changes reach the
     * renderer through it.
     */
    public final HomeMagicRenderer magicParams;

    public final Random random = new Random();
    public final int[] startLocation = new int[2];
    public final int[] endLocation = new int[2];

    public FallbackListener statusListener;
    public HomeGlRenderThread renderThread;
    /**
     * Uptime in milliseconds until which frames continue. cancelFrame resets it to 0, so the next
     * extension counts as a fresh start.
     */
    public long deadline;
    /**
     * Keeps more than one Choreographer callback from being pending at a time.
     */
    public boolean frameScheduled;
    public boolean visible;
    public boolean paused;
    public boolean fallback;
    public boolean wordmarkReady;


    public HomeMagicSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(true);
        setSurfaceTextureListener(this);
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        // The view is purely decorative: it is not clickable or focusable and is hidden from
        // accessibility.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.magicParams = new HomeMagicRenderer(context, new ProvisioningMonitor(this));
    }

    public final HomeFrameCallback frameCallback = new HomeFrameCallback(this);

    public void extendDeadline(long durationMs) {
        // Choreographer.getInstance is per-thread, and deadline and frameScheduled are main-thread
        // state, so calls from other threads are re-posted to the view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new ViewUpdateRunnable(this, durationMs, 1));
            return;
        }
        long now = SystemClock.uptimeMillis();
        boolean wasDormant = now >= deadline;

        // Using max means a shorter request never cuts a running animation short. For example,
        // with deadline 10_000, now 9_000 and duration 2_700, the deadline becomes 11_700. If now
        // were 12_000, the view would be dormant, so the stale callback is removed and a new one
        // posted at once with deadline 14_700.
        deadline = Math.max(deadline, now + durationMs);

        if (wasDormant) {
            if (frameScheduled) {
                Choreographer.getInstance().removeFrameCallback(frameCallback);
                frameScheduled = false;
            }
        }


        // If a callback is still pending, this call returns without posting, and the later
        // deadline takes effect through that callback.
        scheduleFrame(0L);
    }

    public void cancelFrame() {
        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            frameScheduled = false;
        }
        deadline = 0;
    }

    public void requestRedraw(boolean motionStarted) {
        // A local copy is read because stopRenderThread may set the field to null in the meantime.
        HomeGlRenderThread rt = renderThread;
        if (rt == null) {
            return;
        }
        synchronized (rt.lock) {
            if (!rt.running) {
                return;
            }
            rt.wakeRequested = true;
            // Using |= means a call with false does not clear a dirty flag set by an earlier call.
            rt.frameDirty |= motionStarted;
            rt.lock.notifyAll();
        }
    }

    public void scheduleFrame(long delayMs) {
        if (frameScheduled || !visible || fallback) {
            return;
        }
        frameScheduled = true;
        Choreographer choreographer = Choreographer.getInstance();
        HomeFrameCallback callback = frameCallback;
        if (delayMs <= 0) {
            choreographer.postFrameCallback(callback);
        } else {
            choreographer.postFrameCallbackDelayed(callback, delayMs);
        }
    }

    public final HomeMagicRunnable hideRunnable = new HomeMagicRunnable(this, 0);

    public void startRenderThread() {
        // If the surface is not ready yet, onSurfaceTextureAvailable calls this again later.
        if (!visible || fallback || renderThread != null || !isAvailable() || getSurfaceTexture() == null) {
            return;
        }
        wordmarkReady = false;
        // Sizes are clamped to at least 1, because the view can report 0 before its first layout.
        renderThread = new HomeGlRenderThread(getSurfaceTexture(), Math.max(1, getWidth()), Math.max(1, getHeight()), magicParams);
        renderThread.start();
    }

    public void stopRenderThread() {
        HomeGlRenderThread thread = renderThread;
        if (thread == null) {
            return;
        }
        // The field is cleared before signalling, so later calls to requestRedraw and
        // onSurfaceTextureSizeChanged find no thread.
        renderThread = null;
        synchronized (thread.lock) {
            thread.running = false;
            thread.lock.notifyAll();
        }
        try {
            // The calling thread blocks for up to 1.5 s. An interrupt during the wait restores the
            // thread's interrupt flag instead of swallowing it.
            thread.join(1500L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            Log.w("WishwareHomeMagic", "Timed out waiting for the home GL thread");
            thread.interrupt();
        }
    }

    public void setPointer(float ux, float uy) {
        // Pointer is stored normalized to [0, 1] with the vertical axis flipped.
        magicParams.touchX = Math.max(0.0F, Math.min(1.0F, ux));
        // For example, ux 1.3 and uy 0.25 are stored as touchX 1.0 and touchY 0.75.
        magicParams.touchY = 1.0F - Math.max(0.0F, Math.min(1.0F, uy));
        magicParams.rippleCount++;
        // With animators disabled, a single dirty redraw is requested. Otherwise frames are kept
        // running for 2.7 s after the touch.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            requestRedraw(true);
        } else {
            extendDeadline(2700L);
        }
    }

    @Override public void onDetachedFromWindow() {
        // Pending hide work and frame callbacks are dropped before the thread is stopped, so
        // nothing tries to wake a thread that is going away.
        removeCallbacks(hideRunnable);
        cancelFrame();
        stopRenderThread();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startRenderThread();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        HomeGlRenderThread thread = renderThread;
        if (thread != null) {
            synchronized (thread.lock) {
                if (!thread.running) {
                    return;
                }
                thread.width = Math.max(1, width);
                thread.height = Math.max(1, height);
                thread.sizeDirty = true;
                thread.wakeRequested = true;
                thread.lock.notifyAll();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopRenderThread();
        // Returning true lets TextureView release the SurfaceTexture, which happens only after the
        // render thread has stopped using it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setWordmarkTypeface(Typeface typeface) {
        // A null typeface keeps the current one.
        if (typeface != null) {
            magicParams.wordmarkTypeface = typeface;
        }
    }

    public void setStatusListener(FallbackListener listener) {
        this.statusListener = listener;
        if (listener != null) {
            // Here the listener must be a HomeInstallListener, because it is cast to reach the
            // host activity. In fallback, the native wordmark is restored and the magic wordmark
            // is never presented.
            if (fallback) {
                HomeInstallListener host = (HomeInstallListener) listener;
                Log.w("Wishware", "HOME_MAGIC_FALLBACK " +
                        "OpenGL home background is unavailable");
                WishwareActivity.restoreNativeWordmarkStatic(host.activity);
                return;
            }
            if (wordmarkReady && visible) {
                WishwareActivity.presentMagicWordmarkStatic(((HomeInstallListener) listener).activity);
            }
        }
    }

}
