package app.home.magic;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import app.assets.ApkInstallWorker;

/**
 * Fields from lock onward are shared with other threads and read here only while holding lock.
 */
public final class HomeGlRenderThread extends Thread {
    public final HomeMagicRenderer renderer;
    public final SurfaceTexture surfaceTexture;
    public final Object lock = new Object();
    public boolean running = true;
    /**
     * Both start true so the first pass runs without waiting and resizes to the constructor size
     * before drawing.
     */
    public boolean wakeRequested = true;
    public boolean frameDirty;
    public boolean sizeDirty = true;
    public int width;
    public int height;

    public HomeGlRenderThread(SurfaceTexture surfaceTexture, int width, int height, HomeMagicRenderer renderer) {
        super("wishware-home-magic-gl");
        this.surfaceTexture = surfaceTexture;
        this.width = width;
        this.height = height;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        ApkInstallWorker session = null;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display != EGL14.EGL_NO_DISPLAY) {
            // eglInitialize writes the major version into [0] and the minor into [1].
            int[] version = new int[2];
            if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                // Requests one ES2 window config with 8 bits per RGBA channel and no depth or
                // stencil.
                int[] configAttributes = new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                        EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_STENCIL_SIZE, 0, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0)
                        && count[0] > 0) {
                    int[] contextAttributes = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                    EGLContext context = EGL14.eglCreateContext(display, configs[0],
                            EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
                    if (context != EGL14.EGL_NO_CONTEXT) {
                        int[] surfaceAttributes = new int[]{EGL14.EGL_NONE};
                        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0],
                                surfaceTexture, surfaceAttributes, 0);
                        // On any failure every EGL object created so far is destroyed and the
                        // display terminated, leaving session null.
                        if (eglSurface != EGL14.EGL_NO_SURFACE
                                && EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                            session = new ApkInstallWorker(display, context, eglSurface);
                        } else {
                            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                                EGL14.eglDestroySurface(display, eglSurface);
                            }
                            EGL14.eglDestroyContext(display, context);
                            EGL14.eglTerminate(display);
                        }
                    } else {
                        EGL14.eglTerminate(display);
                    }
                } else {
                    EGL14.eglTerminate(display);
                }
            }
        }
        // Without a session the error is reported and the thread ends before any GL call.
        if (session == null) {
            renderer.reportError("Unable to create the home EGL session: 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
            return;
        }
        try {
            renderer.initGl();
            while (true) {
                int drawWidth;
                int drawHeight;
                boolean drawFrame;
                boolean resizePending;
                synchronized (lock) {
                    // The loop absorbs spurious wakeups. An interrupt is ignored while running,
                    // and when running is false it is restored before exit.
                    while (running && !wakeRequested) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                            if (!running) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                    if (!running) {
                        return;
                    }
                    // Flags are copied and cleared under lock, so a request made during the draw
                    // sets them again and causes another pass rather than being lost.
                    wakeRequested = false;
                    drawFrame = frameDirty;
                    frameDirty = false;
                    resizePending = sizeDirty;
                    sizeDirty = false;
                    drawWidth = width;
                    drawHeight = height;
                }
                if (resizePending) {
                    renderer.resize(drawWidth, drawHeight);
                }
                // drawFrame is false when woken without frameDirty, but a frame is still drawn and
                // swapped.
                renderer.drawFrame(drawFrame);
                if (!EGL14.eglSwapBuffers((EGLDisplay) session.context, (EGLSurface) session.receiver)) {
                    // A swap failure after running was cleared counts as shutdown and is not
                    // reported.
                    synchronized (lock) {
                        if (!running) {
                            return;
                        }
                    }
                    renderer.reportError("Home eglSwapBuffers failed: 0x"
                            + Integer.toHexString(EGL14.eglGetError()));
                    return;
                }
            }
        } finally {
            // EGL is released on every exit, including returns inside the loop and exceptions from
            // the renderer.
            session.releaseEgl();
        }
    }

}
