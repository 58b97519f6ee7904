/*
 * Two runnables in one class, chosen by mode. Mode 0 updates the settings account card from
 * signedIn and an optional BalanceSnapshot, and skips an activity that is finishing or destroyed.
 * Any other mode forwards payload, signedIn and extra to
 * ExternalSessionIntentReceiver.querySession as a string, a flag and a broadcast PendingResult.
 */
package com.dalrarix.wishware;

import android.content.BroadcastReceiver;

import app.alvilia.BalanceSnapshot;

import com.dalrarix.wishware.terminal.ExternalSessionIntentReceiver;

public final class SettingsAccountTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final boolean signedIn;
    public final Object extra;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BalanceSnapshot balanceSnapshot = (BalanceSnapshot) this.extra;
                SettingsActivity settingsActivity = (SettingsActivity) this.payload;
                if (settingsActivity.isFinishing() || settingsActivity.isDestroyed()) {
                    return;
                }
                // Every label and color follows signedIn alone. Signed in gives the success color
                // and a logout action, and signed out gives the danger color and a login action.
                int statusText = this.signedIn ? R.string.settings_account_logged_in : R.string.settings_account_logged_out;
                int statusColor = this.signedIn ? R.color.floof_success : R.color.floof_danger;
                int actionText = this.signedIn ? R.string.settings_account_logout : R.string.settings_account_login;
                settingsActivity.accountStatus.setText(statusText);
                settingsActivity.accountStatus.setTextColor(settingsActivity.getColor(statusColor));
                settingsActivity.accountAction.setText(actionText);
                // The account action is enabled in both states, while buying mana is enabled only
                // when signed in.
                settingsActivity.accountAction.setEnabled(true);
                settingsActivity.buyManaButton.setEnabled(this.signedIn);
                int nameText = this.signedIn ? R.string.settings_account_provider_signed_in : R.string.settings_account_provider_signed_out;
                int emailText = this.signedIn ? R.string.settings_account_provider_managed : R.string.settings_account_provider_login_hint;
                settingsActivity.accountName.setText(nameText);
                settingsActivity.accountEmail.setText(emailText);
                // A null snapshot shows the unavailable text even when signed in. Otherwise the
                // balance is boxed as a Long into settings_account_mana_value.
                if (balanceSnapshot == null) {
                    settingsActivity.accountMana.setText(R.string.settings_account_mana_unavailable);
                    return;
                } else {
                    settingsActivity.accountMana.setText(settingsActivity.getString(R.string.settings_account_mana_value, Long.valueOf(balanceSnapshot.balance)));
                    return;
                }
            default:
                ExternalSessionIntentReceiver.querySession((String) this.payload, this.signedIn, (BroadcastReceiver.PendingResult) this.extra);
                return;
        }
    }

    public SettingsAccountTask(Object payload, boolean signedIn, Object extra, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.signedIn = signedIn;
        this.extra = extra;
    }
}
