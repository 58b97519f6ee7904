package app.dispatch;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Closes the stream and fails with a timeout once the wall-clock deadline has passed. */
public final class TimeoutGuard implements AutoCloseable {
    public final ChatStream connection;
    public final AtomicBoolean closed = new AtomicBoolean();
    public final Closeable stream;
    public final long deadline;
    public final ScheduledFuture<?> timeoutFuture;

    public TimeoutGuard(ChatStream connection, Closeable stream, long deadline) {
        this.connection = connection;
        this.stream = stream;
        this.deadline = deadline;
        // Clamped to at least 1 ms so a deadline already passed still schedules the task: a
        // deadline 40 ms ago gives a delay of 1.
        long delay = Math.max(1L, deadline - System.currentTimeMillis());
        timeoutFuture = connection.client.scheduler.schedule(new ActionRunnable(this, stream, 0), delay, TimeUnit.MILLISECONDS);
    }

    /** {@inheritDoc}
     * @throws IOException if the timeout task already fired or the deadline has passed.
     */
    @Override
    public void close() throws IOException {
        // Only the first caller gets true, so any later close() takes the timeout path below.
        boolean first = closed.compareAndSet(false, true);
        timeoutFuture.cancel(false);
        // Reaching the deadline counts as a timeout even on the first, normal close.
        if (!first || System.currentTimeMillis() >= deadline) {
            connection.timedOut = true;
            connection.closeStream(stream);
            throw new IOException("LOCAL_HTTP_TIMEOUT");
        }
    }
}
