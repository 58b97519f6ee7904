/*
 * Applies a balance fetch result to the chat screen on the main thread, where `BackgroundTask`
 * posts it. A snapshot shows the balance and clears the sign-in flag. A failure shows a sign-in or
 * unavailable message, and unpublished results mark the request's retry as failed.
 */
package com.dalrarix.wishware;

import app.alvilia.BalanceSnapshot;
import app.alvilia.AlviliaClient;

import java.io.IOException;

public final class ManaBalanceUpdater implements Runnable {

    public final ChatActivity activity;
    public final BalanceSnapshot balance;
    public final IOException failure;
    public final AlviliaClient manaClient;
    public final boolean alreadyUpdated;
    public final String statusKey;

    public ManaBalanceUpdater(ChatActivity activity, BalanceSnapshot balance, IOException failure,
                              AlviliaClient manaClient, boolean alreadyUpdated, String statusKey) {
        this.activity = activity;
        this.balance = balance;
        this.failure = failure;
        this.manaClient = manaClient;
        this.alreadyUpdated = alreadyUpdated;
        this.statusKey = statusKey;
    }

    @Override
    public final void run() {
        ChatActivity host = activity;
        // Does nothing once the activity is finishing or destroyed, so no view of a closing screen
        // is touched.
        if (host.isFinishing() || host.isDestroyed()) return;

        if (balance != null) {
            host.needsSignIn = false;
            host.manaBalance.setText(host.getString(
                    R.string.home_mana_balance, balance.balance));
        } else if (failure != null) {
            // Sign-in is needed when the failure is an expired sign-in or the client holds no
            // valid key; with neither a balance nor a failure, the text stays as it was.
            boolean expired = AlviliaClient.isSignInExpired(failure);
            host.needsSignIn = expired || !manaClient.hasValidKey();
            host.manaBalance.setText(expired
                    ? R.string.home_mana_sign_in
                    : R.string.home_mana_unavailable);
        }

        // `alreadyUpdated` is false when the chat event was not published, so the request named by
        // `statusKey` is marked as a failed retry.
        if (!alreadyUpdated) {
            host.markRetryFailed(statusKey);
        }
    }

}
