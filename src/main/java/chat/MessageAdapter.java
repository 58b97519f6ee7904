/*
 * Feeds a ListView with one row per ChatMessage from the caller's list. getItemViewType maps each
 * message state to one of four layouts, and getView builds a vertical row of text, waiting
 * indicator and action button only when none can be recycled, then caches the views in a
 * MessageViewHolder tag. Every bind restyles the whole row, because a recycled row keeps whatever
 * the previous message set. Row and button clicks go to MessageActionListener or
 * ActionClickListener, which reach the activity through the three ChatActivityHolder fields.
 */
package chat;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.Validation;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.R;
import com.dalrarix.wishware.ChatActivityHolder;

import java.util.ArrayList;
import java.util.List;

public final class MessageAdapter extends BaseAdapter {
    public final ChatActivity activity;
    public final ChatActivityHolder actionHandler;
    public final Typeface font;
    /**
     * This is the caller's list object itself. The adapter only reads it, so callers change it and
     * then refresh the list.
     */
    public final List messages;
    public final ChatActivityHolder retryHandler;
    public final ChatActivityHolder setupHandler;

    /**
     * The three holders supply the activity for different clicks. actionHandler serves the error
     * row, setupHandler the Alvilia button, and retryHandler the retry button.
     */
    public MessageAdapter(ChatActivity chatActivity, ArrayList messages, ChatActivityHolder actionHandler, ChatActivityHolder setupHandler, ChatActivityHolder retryHandler) {
        this.activity = chatActivity;
        this.messages = messages;
        this.actionHandler = actionHandler;
        this.setupHandler = setupHandler;
        this.retryHandler = retryHandler;
        // Loaded once here and reused for every row's typeface.
        this.font = chatActivity.getResources().getFont(R.font.wishware_ui);
    }

    /**
     * Scales by display density and rounds. At density 2.75, 16 dp gives 44 px and 15 dp gives
     * round(41.25) = 41 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * this.activity.getResources().getDisplayMetrics().density);
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.messages.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        return (ChatMessage) this.messages.get(position);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int position) {
        // Ids are positions, so they shift when messages are inserted or removed.
        return position;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public final int getItemViewType(int position) {
        ChatMessage chatMessage = (ChatMessage) this.messages.get(position);
        int state = chatMessage.state;
        // State 1 gives type 0 (user bubble), 2 gives type 2 (waiting indicator), 5 gives type 3
        // (error), and 3, 4, 6 or any other value gives type 1 (plain reply). Every result must
        // stay below getViewTypeCount's 4.
        return state == 1 ? 0 : state == 2 ? 2 : state == 5 ? 3 : 1;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View view, ViewGroup viewGroup) {
        int itemViewType = getItemViewType(position);
        View rowView;
        MessageViewHolder messageViewHolder;
        // The holder stored as the tag lets a recycled row skip building its children again.
        if (view == null) {
            LinearLayout linearLayout = new LinearLayout(this.activity);
            rowView = linearLayout;
            // END right-aligns user rows.
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(itemViewType == 0 ? Gravity.END : Gravity.START);
            linearLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView textView = new TextView(this.activity);
            textView.setTextSize(16.0f);
            textView.setTextColor(this.activity.getColor(R.color.chat_text));
            textView.setLineSpacing(0.0f, 1.25f);
            // Error rows get non-selectable text. The whole row is their click target instead.
            textView.setTextIsSelectable(itemViewType != 3);
            textView.setPadding(0, 0, 0, 0);
            WaitingIndicatorView waitingIndicatorView = new WaitingIndicatorView(this.activity);
            Button button = new Button(this.activity, null, android.R.attr.buttonBarButtonStyle);
            button.setId(R.id.chat_message_action);
            button.setAllCaps(false);
            // The button is fixed at 48 dp high, the same minimum that error rows get below.
            button.setMinHeight(dpToPx(48));
            button.setMinimumHeight(dpToPx(48));
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(48)));
            linearLayout.addView(textView);
            linearLayout.addView(waitingIndicatorView);
            linearLayout.addView(button);
            messageViewHolder = new MessageViewHolder(linearLayout, textView, waitingIndicatorView, button);
            linearLayout.setTag(messageViewHolder);
        } else {
            messageViewHolder = (MessageViewHolder) view.getTag();
            rowView = view;
        }
        ChatMessage chatMessage = (ChatMessage) this.messages.get(position);
        LinearLayout row = messageViewHolder.row;
        TextView messageText = messageViewHolder.text;
        Button actionButton = messageViewHolder.actionButton;
        // Everything from here is reapplied on each bind. A recycled row still carries the
        // gravity, listeners, clickability, visibility and description set for its last message.
        row.setGravity(itemViewType == 0 ? Gravity.END : Gravity.START);
        row.setOnClickListener(null);
        row.setClickable(false);
        row.setFocusable(false);
        row.setContentDescription(null);
        // Pending rows show only the waiting indicator.
        messageText.setVisibility(itemViewType != 2 ? View.VISIBLE : View.GONE);
        messageViewHolder.pendingIndicator.setVisibility(itemViewType == 2 ? View.VISIBLE : View.GONE);
        // The button starts hidden with no listener, and only the two state checks at the end show
        // it again.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
        Typeface typeface = this.font;
        messageText.setTypeface(typeface, Typeface.NORMAL);
        messageText.setTextColor(this.activity.getColor(itemViewType == 3 ? R.color.chat_error : R.color.chat_text));
        messageText.setBackgroundResource(itemViewType == 0 ? R.drawable.chat_user_bubble : 0);
        // Only user bubbles pad the text inside their background: 15 dp left and right, 10 dp top
        // and bottom.
        messageText.setPadding(itemViewType == 0 ? dpToPx(15) : 0, itemViewType == 0 ? dpToPx(10) : 0, itemViewType == 0 ? dpToPx(15) : 0, itemViewType == 0 ? dpToPx(10) : 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemViewType == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (itemViewType == 0) {
            // User bubbles are capped at 85% of screen width, for example round(1080 × 0.85) = 918
            // px. Other types reset the cap explicitly so a reused view loses any earlier limit.
            messageText.setMaxWidth(Math.round(this.activity.getResources().getDisplayMetrics().widthPixels * 0.85f));
        } else {
            messageText.setMaxWidth(Integer.MAX_VALUE);
        }
        messageText.setLayoutParams(layoutParams);
        // Pending rows skip setText, so their hidden text view keeps its old contents.
        if (itemViewType != 2) {
            CharSequence displayText = chatMessage.text;
            // Markup is parsed only for plain replies that pass the size check. User, error and
            // pending rows show the raw text.
            if (itemViewType == 1 && fitsMarkupLimit(chatMessage.text)) {
                String source = chatMessage.text;
                // Render **bold** and `code` markers; unmatched or empty markers stay as plain text
                SpannableStringBuilder formatted = new SpannableStringBuilder();
                int pos = 0;
                // Each pass finds the earliest "**" or "`" from pos. Text between a matched pair
                // is copied raw, so "**a `b` c**" shows the backticks inside bold text.
                while (pos < source.length()) {
                    int markerStart = source.indexOf("**", pos);
                    int tickStart = source.indexOf('`', pos);
                    boolean bold = markerStart >= 0 && (tickStart < 0 || markerStart <= tickStart);
                    if (!bold) {
                        markerStart = tickStart;
                    }
                    // No marker is left, so the rest of the source is copied and the scan ends.
                    if (markerStart < 0) {
                        formatted.append(source, pos, source.length());
                        break;
                    }
                    String marker = bold ? "**" : "`";
                    int closeIndex = source.indexOf(marker, markerStart + marker.length());
                    // Example: "****x" finds an opener at 0 and a closer at 2, so it emits "**"
                    // and resumes at 2. There "**x" has no closer, so it emits "**" again and then
                    // "x", giving "****x" unchanged.
                    if (closeIndex < 0 || closeIndex == markerStart + marker.length()) {
                        formatted.append(source, pos, markerStart + marker.length());
                        pos = markerStart + marker.length();
                    } else {
                        formatted.append(source, pos, markerStart);
                        // The span starts at an index in the formatted output, not in the source,
                        // because the markers removed so far shift positions.
                        int length = formatted.length();
                        formatted.append(source, markerStart + marker.length(), closeIndex);
                        // "**x** and `y`" renders "x and y" with x bold and y monospace.
                        formatted.setSpan(bold ? new StyleSpan(Typeface.BOLD) : new TypefaceSpan("monospace"), length, formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Scanning resumes just past the closing marker.
                        pos = closeIndex + marker.length();
                    }
                }
                displayText = formatted;
            }
            messageText.setText(displayText);
        }
        // Error rows are bold, at least 48 dp tall and clickable as a whole. Mode 0 sends the
        // click to retry or to the account page.
        if (itemViewType == 3) {
            messageText.setTypeface(typeface, Typeface.BOLD);
            row.setMinimumHeight(dpToPx(48));
            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription(this.activity.getString(R.string.chat_reply_error_description));
            row.setOnClickListener(new MessageActionListener(this, chatMessage, 0));
        } else {
            // Resets the minimum height that a recycled error row may still carry.
            row.setMinimumHeight(0);
        }
        int state = chatMessage.state;
        // The Alvilia button appears only on state 4 with action 2. The retry button appears only
        // on state 5 with action 3. All other rows keep the button hidden.
        if (state == 4 && chatMessage.action == 2) {
            actionButton.setText(R.string.chat_open_alvilia);
            actionButton.setContentDescription(this.activity.getString(R.string.chat_open_alvilia_description));
            actionButton.setVisibility(View.VISIBLE);
            // Kind 0 starts the Alvilia login through setupHandler's activity.
            actionButton.setOnClickListener(new ActionClickListener(this, 0));
        } else if (state == 5 && chatMessage.action == 3) {
            actionButton.setText(R.string.chat_retry_send);
            actionButton.setContentDescription(this.activity.getString(R.string.chat_retry_send_description));
            actionButton.setVisibility(View.VISIBLE);
            // Mode 1 always retries, through retryHandler's activity.
            actionButton.setOnClickListener(new MessageActionListener(this, chatMessage, 1));
        } else {
            // Clears the description so a hidden button does not keep the previous row's label.
            actionButton.setContentDescription(null);
        }
        return rowView;
    }

    /** Replies over 4095 UTF-8 bytes skip the markup pass and are shown as plain text. */
    public static boolean fitsMarkupLimit(String text) {
        // The check's IllegalArgumentException becomes false, so getView falls back to plain text
        // instead of failing the bind.
        try {
            Validation.requireMaxBytes(4095, text, "MESSAGE_TOO_LARGE");
            return true;
        } catch (IllegalArgumentException tooLarge) {
            return false;
        }
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public final int getViewTypeCount() {
        // Must match the four types getItemViewType returns (0 to 3). ListView recycles rows per
        // type.
        return 4;
    }

    @Override // android.widget.BaseAdapter, android.widget.ListAdapter
    public final boolean isEnabled(int position) {
        ChatMessage chatMessage = (ChatMessage) this.messages.get(position);
        int state = chatMessage.state;
        // Error rows (state 5) and final replies (state 4) whose action is not 1 are enabled. For
        // example, state 4 with action 2 is enabled, while user, pending, streaming and stopped
        // rows are disabled.
        return state == 5 || (state == 4 && chatMessage.action != 1);
    }
}
