package chat;

import android.view.View;

import app.dispatch.WishwareHelpers;
import app.alvilia.AlviliaClient;

import com.dalrarix.wishware.ChatActivity;

/**
 * Click handler for chat replies. Mode 0 comes from a tapped error row, and any other mode comes
 * from the retry button. Both act on the bound message.
 */
public final class MessageActionListener implements View.OnClickListener {
    public final int mode;
    public final MessageAdapter adapter;
    public final ChatMessage message;

    public MessageActionListener(MessageAdapter adapter, ChatMessage message, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.message = message;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        ChatMessage message = this.message;
        MessageAdapter messageAdapter = this.adapter;
        // Mode 0 takes its activity from actionHandler. Every other mode uses retryHandler and
        // always retries, with no Alvilia check.
        switch (mode) {
            case 0:
                ChatActivity chatActivity = messageAdapter.actionHandler.activity;
                // Replies routed through Alvilia open the account page instead of retrying
                if (new AlviliaClient(chatActivity).usesAlviliaRoute()) {
                    WishwareHelpers.openAccountPage(chatActivity);
                    return;
                } else {
                    chatActivity.retryReply(message);
                    return;
                }
            default:
                ChatActivity retryActivity = messageAdapter.retryHandler.activity;
                retryActivity.retryReply(message);
                return;
        }
    }
}
