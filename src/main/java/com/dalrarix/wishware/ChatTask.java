/*
 * Runs on the chat screen and, depending on kind, either finalises a pending reply or reports a
 * failed request.
 */
package com.dalrarix.wishware;

import app.analytics.EventQueue;
import app.assets.ChatOutputSink;

public final class ChatTask implements Runnable {
    public final int kind;
    public final ChatOutputSink chatActivity;
    public final int messageId;
    public final String text;

    public ChatTask(ChatOutputSink chatActivity, int messageId, String text, int kind) {
        this.kind = kind;
        this.chatActivity = chatActivity;
        this.messageId = messageId;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 is the success path, and every other kind is handled as a failure.
        switch (this.kind) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) this.chatActivity.activity;
                int messageId = this.messageId;
                String promptId = this.text;
                // A stale completion is dropped. The sequence must still match the activity's
                // current request, and the pending reply must carry this same request id, or a
                // late result from an earlier request would overwrite newer state.
                if (messageId != chatActivity.requestSeq
                        || chatActivity.pendingReply == null
                        || !promptId.equals(chatActivity.pendingReply.requestId)) {
                    break;
                }
                // Marks the outbound message as state 3 for this prompt, then records the accepted
                // event, saves the transcript and redraws the list.
                chatActivity.setOutboundState(3, promptId);
                EventQueue.getInstance().trackEvent("nix.prompt.accepted", "true");
                chatActivity.saveTranscript();
                chatActivity.refreshList(false);
                break;
            default:
                chatActivity = (ChatActivity) this.chatActivity.activity;
                messageId = this.messageId;
                promptId = this.text;
                // The failure path does no staleness check of its own and passes the sequence and
                // id straight to the activity.
                chatActivity.handleRequestFailure(messageId, promptId);
                break;
        }
    }
}
