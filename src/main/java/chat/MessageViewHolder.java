/*
 * Caches a chat row's four child views so MessageAdapter can rebind a recycled row from its tag
 * without building or finding them again.
 */
package chat;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MessageViewHolder {
    public final Button actionButton;
    public final LinearLayout row;
    public final WaitingIndicatorView pendingIndicator;
    public final TextView text;

    public MessageViewHolder(LinearLayout linearLayout, TextView textView, WaitingIndicatorView waitingIndicatorView, Button button) {
        this.row = linearLayout;
        this.text = textView;
        this.pendingIndicator = waitingIndicatorView;
        this.actionButton = button;
    }
}
