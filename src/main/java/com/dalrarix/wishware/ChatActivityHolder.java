/*
 * Holds a fixed reference to a ChatActivity.
 */
package com.dalrarix.wishware;

public final class ChatActivityHolder {

    public final ChatActivity activity;

    public ChatActivityHolder(ChatActivity activity) {
        this.activity = activity;
    }

}
