/*
 * Keeps the chat activity's `autoScroll` flag true only while the list is empty or scrolled to its
 * last item.
 */
package com.dalrarix.wishware;

import android.widget.AbsListView;

public final class ChatScrollListener implements AbsListView.OnScrollListener {

    public final ChatActivity activity;

    public ChatScrollListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScroll(AbsListView view, int first, int visible, int total) {
        // For example, first 10, visible 5, total 15 gives 15 >= 15, so auto-scroll stays on;
        // first 9 would turn it off.
        activity.autoScroll = total == 0 || first + visible >= total;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
