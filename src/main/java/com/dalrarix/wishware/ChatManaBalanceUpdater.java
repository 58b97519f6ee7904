/*
 * Shows a fetched mana balance on the chat screen once a balance request finishes. It acts only
 * while its request id is still the current one and the activity is alive.
 */
package com.dalrarix.wishware;

public final class ChatManaBalanceUpdater implements Runnable {
    public final ChatActivity activity;
    public final long balance;
    public final int requestId;

    public ChatManaBalanceUpdater(ChatActivity activity, int requestId, long balance) {
        this.activity = activity;
        this.requestId = requestId;
        this.balance = balance;
    }

    @Override
    public final void run() {
        ChatActivity chatActivity = this.activity;
        // If manaSeq no longer equals this requestId, the result belongs to an older request and
        // is dropped so it can't overwrite a newer one.
        if (this.requestId != chatActivity.manaSeq || chatActivity.isFinishing() || chatActivity.isDestroyed()) {
            return;
        }
        chatActivity.needsSignIn = false;
        chatActivity.manaBalance.setText(chatActivity.getString(R.string.home_mana_balance, Long.valueOf(this.balance)));
    }
}
