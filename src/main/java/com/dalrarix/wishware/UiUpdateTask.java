/*
 * Handles results on the UI thread for two screens. Kind 0 applies a fetched gateway status to
 * ClawActivity, and any other kind reports an auth file save or delete on ClawConfigActivity. Each
 * branch compares the id with that screen's current request counter, so stale results are dropped.
 */
package com.dalrarix.wishware;

import android.app.Activity;

import app.claw.ClawStatus;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final int id;
    public final boolean flag;
    public final Object payload;

    public UiUpdateTask(Activity activity, int id, boolean flag, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.flag = flag;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ClawActivity clawActivity = (ClawActivity) this.activity;
                ClawStatus status = (ClawStatus) this.payload;
                // Cleared whatever the id, so a stale result does not block later refreshes.
                clawActivity.refreshRunning = false;
                if (this.id == clawActivity.requestSerial) {
                    // The flag asks for the busy state to be ended with the current-status
                    // message.
                    if (this.flag) {
                        clawActivity.setBusy(clawActivity.getString(R.string.claw_status_current), false);
                    }
                    clawActivity.showGatewayStatus(status);
                }
                break;
            default:
                ClawConfigActivity clawConfigActivity = (ClawConfigActivity) this.activity;
                String authPath = (String) this.payload;
                // A destroyed config screen is not updated, even when the id matches.
                if (!clawConfigActivity.destroyed && this.id == clawConfigActivity.requestCounter) {
                    // The flag picks the deleted message over the saved one, and the auth path
                    // fills the string's placeholder.
                    int stringRes = this.flag ? R.string.config_auth_deleted : R.string.config_auth_saved;
                    clawConfigActivity.setBusy(clawConfigActivity.getString(stringRes, authPath), false);
                }
                break;
        }
    }
}
