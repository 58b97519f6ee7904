/*
 * Turns an uncaught exception into a crash event on the owning EventQueue, with its class name and
 * the current test-mode flag, then passes the same exception to the handler that was installed
 * before this one.
 */
package app.analytics;

/**
 * Records the class of an uncaught exception as a crash event, then passes the
 * exception on to the previous handler.
 */
public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final EventQueue owner;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReportHandler(EventQueue owner, Thread.UncaughtExceptionHandler previousHandler) {
        this.owner = owner;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        EventQueue flooflytics = owner;
        try {
            String className = throwable.getClass().getName();
            long now = System.currentTimeMillis();
            // Before the class name becomes the event detail, truncateUtf8 limits it to 128.
            String safeName = EventQueue.truncateUtf8(128, className);
            boolean crashTestMode = false;
            // If the test-mode lookup throws, or returns anything other than Boolean.TRUE, the
            // crash is recorded as non-test.
            try {
                Object sourceValue = flooflytics.testModeSource.get();
                crashTestMode = Boolean.TRUE.equals(sourceValue);
            } catch (RuntimeException ignored) {
            }
            flooflytics.recordEvent(now, "crash", safeName, crashTestMode);
        } catch (Throwable ignored) {
        }
        // Any failure while recording was swallowed above, so the previous handler still runs. If
        // no previous handler was given, the exception stops here.
        Thread.UncaughtExceptionHandler previous = previousHandler;
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
