/*
 * Manages one WebSocket connection at a time to the loopback address on port 41014, together with
 * the two single-thread executors its streams use. connect allows only one open ChatStream and
 * hands each new stream to the worker executor. close marks the client closed, closes the current
 * stream and stops both executors. Both methods are synchronized, so they cannot interleave.
 */
package app.dispatch;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Localhost WebSocket client. */
public final class LocalWsClient implements Closeable {
    public final ExecutorService executor;
    public final SessionRegistry registry;
    /**
     * TimeoutGuard schedules its deadline tasks here, apart from the worker thread.
     */
    public final ScheduledExecutorService scheduler;
    public final String host;
    public final int port;
    /**
     * 30000 milliseconds, that is 30 seconds.
     */
    public final int timeoutMillis;
    public final SecureRandom random = new SecureRandom();
    public final LocalStateStore listener;
    /**
     * Volatile so that a reference written under the lock is visible to readers that do not take
     * it.
     */
    public volatile ChatStream connection;
    public volatile boolean closed;

    public LocalWsClient(LocalStateStore listener) {
        this.host = "127.0.0.1";
        this.port = 41014;
        this.timeoutMillis = 30000;
        this.listener = listener;
        this.registry = new SessionRegistry();
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));
    }

    public synchronized ChatStream connect(DeliveryCursor cursor, PendingFrame pendingFrame) throws IOException {
        if (closed) {
            throw new IOException("LOCAL_CLIENT_CLOSED");
        }
        ChatStream previous = connection;
        // A previous stream that has closed may be replaced; an open one makes the call fail
        // instead of being dropped.
        if (previous != null && !previous.isClosed()) {
            throw new IOException("LOCAL_CLIENT_ALREADY_OPEN");
        }
        ChatStream next = new ChatStream(this, cursor, pendingFrame);
        connection = next;
        executor.execute(new TaskRunnable(next, 0));
        return next;
    }

    @Override
    public synchronized void close() {
        closed = true;
        ChatStream current = connection;
        if (current != null) {
            current.close();
        }
        // shutdownNow discards queued tasks, including pending timeouts, and interrupts running
        // ones.
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    /**
     * Strict decoding: malformed or unmappable bytes raise LOCAL_WS_UTF8_INVALID, with the decoder
     * error as cause, instead of being replaced.
     */
    public static String decodeUtf8(byte[] bytes) throws IOException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("LOCAL_WS_UTF8_INVALID", e);
        }
    }
}
