/*
 * Sends one chat message on whatever thread runs it: run() passes the stored message and details
 * to the ChatSession with a new ChatOutputSink built from the request id, the activity and the
 * message, so output for this request goes back to that activity.
 */
package com.dalrarix.wishware;

import app.assets.ChatOutputSink;
import chat.ChatSession;

public final class ChatRequestTask implements Runnable {

    public final int index;
    public final ChatActivity activity;
    public final ChatSession session;
    public final String message;
    public final String details;
    public final int requestId;
    public ChatRequestTask(ChatActivity chatActivity, ChatSession session, String message, String details, int requestId, int index) {
        this.index = index;
        this.activity = chatActivity;
        this.session = session;
        this.message = message;
        this.details = details;
        this.requestId = requestId;
    }
    @Override
    public final void run() {
        int mode = this.index;
        int requestId = this.requestId;
        String details = this.details;
        String message = this.message;
        ChatSession session = this.session;
        ChatActivity chatActivity = this.activity;
        // Index 0 and every other index make the same send call, so index does not change what is
        // sent.
        switch (mode) {
            case 0:
                session.send(message, details, new ChatOutputSink(requestId, chatActivity, message));
                return;
            default:
        session.send(message, details, new ChatOutputSink(requestId, chatActivity, message));
                return;
        }
    }
}
