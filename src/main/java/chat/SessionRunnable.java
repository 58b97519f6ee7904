/*
 * Runs one of two ChatSession tasks, chosen by mode. Mode 0 clears retryTask under the session
 * lock, then calls connect outside it. Any other mode is the send timeout: under the lock it
 * clears sendTimeoutTask, and if a callback is set and the session is not finished, it resets the
 * session and keeps the callback for the report made after the lock is released.
 */
package chat;

import app.assets.ChatOutputSink;

public final class SessionRunnable implements Runnable {
    public final int mode;
    public final ChatSession owner;

    public SessionRunnable(ChatSession chatSession, int mode) {
        this.mode = mode;
        this.owner = chatSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // retryTask is cleared before connect runs, so connect sees no retry pending.
                ChatSession chatSession = this.owner;
                synchronized (chatSession.lock) {
                    chatSession.retryTask = null;
                }
                chatSession.connect();
                return;
            default:
                ChatSession timedOutSession = this.owner;
                ChatOutputSink pending;
                synchronized (timedOutSession.lock) {
                    pending = null;
                    timedOutSession.sendTimeoutTask = null;
                    ChatOutputSink callback = timedOutSession.callback;
                    if (callback != null && !timedOutSession.finished) {
                        timedOutSession.reset();
                        pending = callback;
                    }
                }
                // Report outside the lock that the send was never accepted
                if (pending != null) {
                    pending.postLine("FLOOFCLAW_CHAT_NOT_ACCEPTED");
                    return;
                }
                return;
        }
    }
}
