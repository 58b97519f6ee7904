/*
 * Updates the chat's pending reply for one request, identified by the `requestSeq` value captured
 * at creation. Mode 0 resets the reply to an empty state 2 reply and clears the stream buffer. Any
 * other mode stops the reply, marks it stopped and ends sending. Both paths do nothing once
 * `requestSeq` has moved on, so a task queued for an older request cannot touch a newer one.
 */
package com.dalrarix.wishware;

import app.assets.ChatOutputSink;
import chat.ChatMessage;

public final class ChatStateTask implements Runnable {

    public final int mode;
    public final ChatOutputSink session;
    public final int expectedId;

    public ChatStateTask(ChatOutputSink session, int expectedId, int mode) {
        this.mode = mode;
        this.session = session;
        this.expectedId = expectedId;
    }

    @Override
    public final void run() {
        if (mode != 0) {
            stopPendingReply();
            return;
        }
        int expected = expectedId;
        ChatActivity activity = (ChatActivity) session.activity;
        if (expected != activity.requestSeq || activity.pendingReply == null) {
            return;
        }

        // Cancels any queued clear of the pending reply before resetting it.
        activity.mainHandler.removeCallbacks(activity.clearPendingRunnable);
        // The stream buffer and `voiceFlushed` are changed only while holding `activity.lock`.
        synchronized (activity.lock) {
            activity.streamBuffer.setLength(0);
            activity.voiceFlushed = false;
        }
        ChatMessage reply = activity.pendingReply;
        reply.state = 2;
        reply.text = "";
        activity.saveTranscript();
        activity.refreshList(false);
    }

    private void stopPendingReply() {
        int previous = expectedId;
        ChatActivity activity = (ChatActivity) session.activity;
        if (previous != activity.requestSeq) {
            return;
        }
        ChatMessage reply = activity.pendingReply;
        if (reply != null) {
            reply.state = 6;
            reply.text = activity.getString(R.string.chat_reply_stopped);
            ChatMessage current = activity.pendingReply;
            current.action = 1;
            // The conversation's outbound state is set to 5 before `pendingReply` is cleared,
            // while its request id is still reachable.
            activity.setOutboundState(5, current.requestId);
            activity.pendingReply = null;
            activity.activeClient = null;
            activity.saveTranscript();
            activity.setSending(false);
            activity.refreshList(false);
        }
    }

}
