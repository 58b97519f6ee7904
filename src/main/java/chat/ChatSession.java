/*
 * Runs one chat request at a time over a local websocket stream and routes server events back to
 * that request's output sink. send stores the request and sink under lock, arms a timeout and
 * replays the last ready event, then calls connect and flushRequest. connect opens a ChatStream
 * tagged with a generation number, and flushRequest writes the pending request once the stream is
 * ready and the request is not yet sent. dispatchEvent feeds incoming events to the current
 * StreamReceiver and, by type, posts delivery, result, cancel or failure updates to the activity's
 * main handler. Mutable fields are guarded by lock, while network calls and sink posts happen
 * outside it.
 */
package chat;

import android.os.Handler;

import app.assets.ApkInstallWorker;
import app.assets.ChatOutputSink;
import assets.TypeCodes;
import app.dispatch.ChatStream;
import app.dispatch.DeliveryCursor;
import app.dispatch.LocalStateStore;
import app.dispatch.LocalWsClient;
import app.dispatch.NamedThreadFactory;
import app.dispatch.PendingFrame;
import app.dispatch.ServerEvent;
import app.dispatch.StreamReceiver;
import app.dispatch.TaskRunnable;
import app.dispatch.Validation;

import com.dalrarix.wishware.DispatchRunnable;
import com.dalrarix.wishware.ChatStateTask;
import com.dalrarix.wishware.ChatTask;
import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ChatVoiceDialog;
import com.dalrarix.wishware.BackgroundTask;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ChatSession implements AutoCloseable {
    public final ChatVoiceDialog host;
    public final LocalWsClient transport;
    public final ScheduledExecutorService scheduler;
    /**
     * Guards the mutable fields below; the code holds it only while reading or updating them and
     * releases it before network I/O or sink callbacks.
     */
    public final Object lock = new Object();
    public final String sessionId;
    public final long retryDelayMs;
    public final long sendTimeoutMs;

    /**
     * Delivery cursor handed to each connect; it is cleared to an empty string when the server
     * reports CURSOR_EXPIRED.
     */
    public String afterDeliveryId;
    public ChatStream stream;
    public ScheduledFuture<?> retryTask;
    public ScheduledFuture<?> sendTimeoutTask;
    public ChatOutputSink callback;
    public ApkInstallWorker pendingRequest;
    public StreamReceiver eventSender;
    public ServerEvent lastEvent;
    /**
     * Bumped by close and by each connect attempt; a connect result is applied only if its
     * captured generation still matches, so a stream opened for a stale generation is closed.
     */
    public int generation;
    /**
     * connecting means a connect is in flight; open is set by send and cleared only by close;
     * ready means a type 1 event arrived; sent means the pending request was written; finished
     * means completeDelivery already ran; closed makes send report busy.
     */
    public boolean connecting;
    public boolean open;
    public boolean ready;
    public boolean sent;
    public boolean finished;
    public boolean closed;

    /**
     * Both ids are validated before they are stored, so a bad id throws from the constructor. The
     * retry delay is fixed at 500 ms and the send timeout at 10 s, and the single-thread scheduler
     * keeps retry and timeout tasks from running at the same time.
     */
    public ChatSession(ChatActivity context, String sessionId, String afterDeliveryId, ChatVoiceDialog host) {
        LocalWsClient transport = new LocalWsClient(new LocalStateStore(context.getApplicationContext()));
        Validation.requireIdentifier(sessionId, "session_id");
        String after = Validation.optionalIdentifier(afterDeliveryId, "after_delivery_id");
        this.transport = transport;
        this.sessionId = sessionId;
        this.afterDeliveryId = after;
        this.host = host;
        this.retryDelayMs = 500L;
        this.sendTimeoutMs = 10000L;
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
    }

    /**
     * Builds the request first, so an invalid agent id or content is reported on the given sink
     * without touching session state. Under lock the call is refused if the session is closed or
     * another request still holds a callback; otherwise the request, a fresh StreamReceiver keyed
     * by the request's context string and the sink are installed, and the send timeout is armed.
     */
    public final void send(String agentId, String content, ChatOutputSink callback) {
        final ServerEvent replay;
        final boolean busy;
        ApkInstallWorker request;
        try {
            request = new ApkInstallWorker(agentId, content);
        } catch (IllegalArgumentException ex) {
            callback.postLine(sanitizeError(ex.getMessage()));
            return;
        }
        synchronized (lock) {
            busy = closed || this.callback != null;
            if (!busy) {
                this.pendingRequest = request;
                this.eventSender = new StreamReceiver(sessionId, (String) request.context);
                this.callback = callback;
                this.sent = false;
                this.finished = false;
                open = true;
                sendTimeoutTask =
                        scheduler.schedule(new SessionRunnable(this, 1), sendTimeoutMs, TimeUnit.MILLISECONDS);
                replay = lastEvent;
            } else {
                replay = null;
            }
        }
        if (busy) {
            callback.postLine("FLOOFCLAW_CHAT_SEND_BUSY");
            return;
        }
        // Replays the last type 1 event, captured under lock, into the new receiver before any
        // request frames; a receiver error ends the request through fail.
        if (replay != null) {
            try {
                eventSender.onFrame(replay);
            } catch (IOException | RuntimeException ex) {
                fail(sanitizeError(ex.getMessage()));
                return;
            }
        }
        // connect returns at once if a stream exists or is already opening, and flushRequest sends
        // only if the stream is already ready.
        connect();
        flushRequest();
    }

    /**
     * Clears the current request locally and, only if it was already written to a live stream,
     * asks the server to cancel it by its context string. An IOException from the cancel is
     * dropped because local state is already reset. Does nothing when no request is active.
     */
    public final void acknowledge() {
        ChatStream stream = null;
        String requestId = null;
        boolean shouldCancel;
        synchronized (lock) {
            if (callback == null || pendingRequest == null) {
                return;
            }
            stream = this.stream;
            requestId = (String) pendingRequest.context;
            shouldCancel = sent && stream != null;
            reset();
        }
        if (shouldCancel) {
            try {
                stream.cancelRequest(requestId);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only the first call has an effect: it marks the session closed, bumps the generation so an
     * in-flight connect discards its stream, cancels any retry and clears stream and request
     * state. It then closes the stream, the transport and the scheduler outside the lock.
     */
    @Override
    public final void close() {
        ChatStream stream;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            open = false;
            generation++;
            if (retryTask != null) {
                retryTask.cancel(false);
                retryTask = null;
            }
            stream = this.stream;
            this.stream = null;
            connecting = false;
            ready = false;
            lastEvent = null;
            reset();
        }
        if (stream != null) {
            stream.close();
        }
        transport.close();
        scheduler.shutdownNow();
    }

    /**
     * Opens at most one stream; it returns if the session is closed, send has not opened it, a
     * stream exists or a connect is in flight. The generation captured here goes to PendingFrame
     * and is checked again after the blocking connect. A failed connect for the current generation
     * clears connecting and schedules a retry.
     */
    public final void connect() {
        final int generation;
        final String after;
        synchronized (lock) {
            if (closed || !open || stream != null || connecting) {
                return;
            }
            connecting = true;
            generation = ++this.generation;
            after = afterDeliveryId;
        }
        final ChatStream stream;
        try {
            stream = transport.connect(new DeliveryCursor(0, sessionId, after), new PendingFrame(this, generation));
        } catch (IOException | RuntimeException ex) {
            synchronized (lock) {
                if (generation == this.generation) {
                    connecting = false;
                    scheduleRetry();
                }
            }
            return;
        }
        boolean accepted = false;
        synchronized (lock) {
            accepted = !closed && open && generation == this.generation;
            if (accepted) {
                this.stream = stream;
                connecting = false;
            }
        }
        // The stream was opened after close or for an outdated generation, so it is closed rather
        // than kept.
        if (!accepted) {
            stream.close();
            return;
        }
        flushRequest();
    }

    /**
     * Both shown callers hold lock. A single retry is scheduled after retryDelayMs unless the
     * session is closed, was never opened or still has a retry pending, so repeated failures do
     * not stack tasks.
     */
    public final void scheduleRetry() {
        if (closed || !open || retryTask != null && !retryTask.isDone()) {
            return;
        }
        retryTask = scheduler.schedule(new SessionRunnable(this, 0), retryDelayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * sent is set under lock before the write, so concurrent callers such as send, connect and a
     * ready event cannot both send the same request. On a write failure the request is rewound
     * through restoreSession if it is still pending, the stream is dropped and closed, a retry is
     * scheduled, and the sink gets a ChatStateTask with 0 as its last argument.
     */
    public final void flushRequest() {
        final ChatStream stream;
        final ApkInstallWorker request;
        synchronized (lock) {
            stream = this.stream;
            if (!ready || stream == null || sent || callback == null || pendingRequest == null) {
                return;
            }
            request = pendingRequest;
            sent = true;
        }
        try {
            stream.sendRequest(request);
        } catch (IOException | RuntimeException ex) {
            final ChatOutputSink callback;
            synchronized (lock) {
                callback = pendingRequest == request ? restoreSession() : null;
                this.stream = null;
                ready = false;
                lastEvent = null;
                scheduleRetry();
            }
            if (stream != null) {
                stream.close();
            }
            if (callback != null) {
                Handler handler = ((ChatActivity) callback.activity).mainHandler;
                int position = callback.generation;
                handler.post(new ChatStateTask(callback, position, 0));
            }
        }
    }

    /**
     * Runs once per request because finished turns later calls into no-ops. It cancels the send
     * timeout so that task does not fire for this request, then posts a ChatTask carrying the
     * sink's generation and label to the main handler.
     */
    public final void completeDelivery() {
        final ChatOutputSink callback;
        synchronized (lock) {
            if (finished || this.callback == null) {
                return;
            }
            finished = true;
            if (sendTimeoutTask != null) {
                sendTimeoutTask.cancel(false);
                sendTimeoutTask = null;
            }
            callback = this.callback;
        }
        Handler handler = ((ChatActivity) callback.activity).mainHandler;
        int position = callback.generation;
        String text = callback.label;
        handler.post(new ChatTask(callback, position, text, 0));
    }

    /**
     * Called under lock. It clears sent and gives the request a fresh StreamReceiver so that a
     * resend starts with a new receiver; it returns the sink, or null if the request is gone.
     */
    public final ChatOutputSink restoreSession() {
        sent = false;
        if (pendingRequest == null || callback == null) {
            return null;
        }
        eventSender = new StreamReceiver(sessionId, (String) pendingRequest.context);
        return callback;
    }

    /**
     * Every caller holds lock. It ends the current request by cancelling its timeout and clearing
     * the sink, request, receiver and flags, which lets send accept a new request.
     */
    public final void reset() {
        if (sendTimeoutTask != null) {
            sendTimeoutTask.cancel(false);
            sendTimeoutTask = null;
        }
        callback = null;
        pendingRequest = null;
        eventSender = null;
        sent = false;
        finished = false;
    }

    /**
     * Detaches the sink under lock and reports the cleaned message on it outside the lock; nothing
     * is posted if no request was active.
     */
    public final void fail(String message) {
        final ChatOutputSink callback;
        synchronized (lock) {
            callback = this.callback;
            reset();
        }
        if (callback != null) {
            callback.postLine(sanitizeError(message));
        }
    }

    /**
     * Null or blank messages become a fixed failure code, and others are trimmed and cut to 240
     * characters, so a 300-character message keeps only its first 240.
     */
    public static String sanitizeError(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "FLOOFCLAW_CHAT_FAILED";
        }
        String safe = message.trim();
        return safe.length() > 240 ? safe.substring(0, 240) : safe;
    }

    /**
     * Type 1 events always end in flushRequest. Other events reach the receiver only when they
     * carry the active request's context string, and everything else goes to handleControlEvent.
     */
    public static void dispatchEvent(ChatSession session, ServerEvent event) {
        // A type 1 event marks the stream ready and is kept for replay to later requests.
        if (event.type == 1) {
            final StreamReceiver sender;
            synchronized (session.lock) {
                session.ready = true;
                session.lastEvent = event;
                sender = session.eventSender;
            }
            if (sender != null) {
                int state;
                synchronized (sender) {
                    state = sender.state;
                }
                // The ready event is forwarded only to a receiver in state 1, and that state is
                // read under the receiver's own monitor.
                if (state == 1) {
                    try {
                        sender.onFrame(event);
                    } catch (IOException | RuntimeException ex) {
                        session.fail(sanitizeError(ex.getMessage()));
                        return;
                    }
                }
            }
            session.flushRequest();
            return;
        }
        final StreamReceiver sender;
        final ApkInstallWorker pending;
        synchronized (session.lock) {
            sender = session.eventSender;
            pending = session.pendingRequest;
        }
        // An empty request id, a different id or no active request means the event does not belong
        // to the current request.
        if (sender == null || pending == null || event.requestId.isEmpty()
                || !((String) pending.context).equals(event.requestId)) {
            session.handleControlEvent(event);
            return;
        }
        try {
            sender.onFrame(event);
        } catch (IOException | RuntimeException ex) {
            session.fail(sanitizeError(ex.getMessage()));
            return;
        }
        // Cases 1 to 3 first call completeDelivery, which has no effect after its first call for a
        // request.
        switch (TypeCodes.ordinalOf(event.type)) {
            case 1:
                session.completeDelivery();
                break;
            // Appends the event text to the sink, which is still attached after completeDelivery,
            // so the request stays open for further events.
            case 2: {
                session.completeDelivery();
                final ChatOutputSink deltaCallback;
                synchronized (session.lock) {
                    deltaCallback = session.callback;
                }
                if (deltaCallback != null) {
                    deltaCallback.appendOutput(event.text);
                }
                break;
            }
            // Detaches the sink, which ends the request, then posts the result text and target id
            // to it on the main thread.
            case 3: {
                session.completeDelivery();
                final String resultText = event.payload;
                final String resultAgentId = event.target;
                final ChatOutputSink resultCallback = session.detachCallback();
                if (resultCallback != null) {
                    Handler handler = ((ChatActivity) resultCallback.activity).mainHandler;
                    int position = resultCallback.generation;
                    handler.post(new DispatchRunnable(resultCallback, position, resultAgentId, resultText, 1));
                }
                break;
            }
            // Any error other than CANCELED fails the request with that error; CANCELED ends it
            // quietly and posts a ChatStateTask with 1 as its last argument.
            case 4: {
                if (!"CANCELED".equals(event.error)) {
                    session.fail(event.error);
                    return;
                }
                final ChatOutputSink cancelledCallback = session.detachCallback();
                if (cancelledCallback != null) {
                    Handler handler = ((ChatActivity) cancelledCallback.activity).mainHandler;
                    int position = cancelledCallback.generation;
                    handler.post(new ChatStateTask(cancelledCallback, position, 1));
                }
                break;
            }
            // Case 5 is accepted and ignored, and any other ordinal fails the request.
            case 5:
                break;
            default:
                session.fail("LOCAL_WS_UNSUPPORTED_SERVER_TYPE");
                break;
        }
    }

    /**
     * Handles events not tied to the active request. Type 4 is forwarded to the host as a
     * BackgroundTask on the main thread. Type 5 with CURSOR_EXPIRED clears the cursor, so the next
     * connect passes an empty one, then posts a TaskRunnable to the host; all other events are
     * dropped.
     */
    public final void handleControlEvent(ServerEvent event) {
        int type = event.type;
        if (type == 4) {
            ChatVoiceDialog host = this.host;
            String requestId = event.requestId;
            String target = event.target;
            String payload = event.payload;
            host.activity.mainHandler.post(new BackgroundTask(host, requestId, target, payload, 1));
            return;
        }
        if (type == 5 && "CURSOR_EXPIRED".equals(event.error)) {
            synchronized (lock) {
                afterDeliveryId = "";
            }
            ChatVoiceDialog host = this.host;
            host.activity.mainHandler.post(new TaskRunnable(host, 1));
        }
    }

    /**
     * Takes the sink and ends the request in one locked step, so among racing event handlers only
     * one receives the sink.
     */
    public final ChatOutputSink detachCallback() {
        synchronized (lock) {
            ChatOutputSink callback = this.callback;
            reset();
            return callback;
        }
    }
}
