package app.dispatch;

import app.assets.ChatOutputSink;
import chat.ChatSession;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ChatStateTask;

import java.io.IOException;

/** Hands a stream's events to its session while the stream is the session's current attempt. */
public final class PendingFrame {
    public final ChatSession session;
    public final int generation;

    public PendingFrame(ChatSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    public void onEvent(ServerEvent event) {
        synchronized (session.lock) {
            if (generation != session.generation) return;
        }
        ChatSession.dispatchEvent(session, event);
    }

    /**
     * Drops the stream and schedules a reconnect; a request already sent is made ready to be sent
     * again, and its pending reply is reset on the main thread.
     */
    public void onClosed(IOException failure) {
        final ChatOutputSink callback;
        synchronized (session.lock) {
            if (generation != session.generation) return;
            session.stream = null;
            session.ready = false;
            session.lastEvent = null;
            session.connecting = false;
            session.generation++;
            callback = session.sent ? session.restoreSession() : null;
            session.scheduleRetry();
        }
        if (callback != null) {
            ((ChatActivity) callback.activity).mainHandler.post(new ChatStateTask(callback, callback.generation, 0));
        }
    }
}
