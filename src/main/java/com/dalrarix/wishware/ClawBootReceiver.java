/*
 * After device boot, restarts the supervisor service only when the stored supervision status is 1,
 * and logs a failed launch instead of throwing.
 */
package com.dalrarix.wishware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.claw.ClawStateStore;

import java.io.IOException;

public final class ClawBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other broadcast, or a null intent, is ignored.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        ClawStateStore store = new ClawStateStore(context, 1);
        if (store.getSupervision().status != 1) return;

        try {
            ClawSupervisorService.launch(context, false);
        } catch (IOException e) {
            Log.e("Wishware", "CLAW_BOOT_RECONCILE_FAILED", e);
        }
    }
}
