/*
 * Handles PackageInstaller status broadcasts for an update install and saves the outcome into the
 * stored update state. If the saved state has no manifest, the broadcast is ignored. A status that
 * needs user action saves status 8, then either opens the confirmation screen when an activity is
 * visible or posts a notification that opens it. Success clears pending files, saves status 9 with
 * session -1 and cancels notification 43001. Any other status saves status 10 with the installer's
 * cleaned message and shows the update-ready notification again. Errors during handling are logged
 * and not rethrown.
 */
package com.dalrarix.wishware.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import app.dispatch.LocalStateStore;
import app.dispatch.WishwareHelpers;

import com.dalrarix.wishware.R;
import com.dalrarix.wishware.WishwareApplication;

import app.update.UpdateManager;
import app.update.UpdateManifest;
import app.update.UpdateState;

import java.io.IOException;

public final class WishwareUpdateStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "Wishware";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        LocalStateStore storage = UpdateManager.storage(appContext);
        UpdateState state = storage.loadState();
        UpdateManifest manifest = state.manifest;
        if (manifest == null) {
            return;
        }
        // If the broadcast has no status extra, it is treated as STATUS_FAILURE and takes the
        // failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        try {
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmationIntent == null) {
                    // The catch below logs this exception, and the state is left unsaved.
                    throw new IOException("UPDATE_INSTALL_CONFIRMATION_MISSING");
                }
                // The current session id is kept here, while the final outcomes below pass -1.
                storage.saveState(UpdateManager.withStatus(state, 8, "Waiting for Android update confirmation", state.sessionId));
                if (WishwareApplication.isActivityVisible()) {
                    // Starting an activity from the application context rather than from an
                    // activity requires FLAG_ACTIVITY_NEW_TASK.
                    confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(confirmationIntent);
                    return;
                }
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_UPDATE_CURRENT puts the new confirmation intent into an existing
                // PendingIntent with the same request code. FLAG_IMMUTABLE keeps other apps from
                // filling it in.
                PendingIntent confirmPending = PendingIntent.getActivity(
                    appContext,
                    43002,
                    confirmationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                WishwareHelpers.showUpdateNotification(
                    appContext,
                    appContext.getString(R.string.update_confirmation_title),
                    appContext.getString(R.string.update_confirmation_detail),
                    confirmPending
                );
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                storage.clearPendingFiles();
                storage.saveState(UpdateManager.withStatus(state, 9, "Android installed the update", -1));
                appContext.getSystemService(NotificationManager.class).cancel(43001);
            } else {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if (message == null) {
                    message = "";
                } else {
                    // Line breaks become spaces, the ends are trimmed, and the text is cut to 160
                    // characters. For example, status 3 with message " blocked\n" is saved as
                    // "Android installer failed (3): blocked".
                    message = message.replace('\n', ' ').replace('\r', ' ').trim();
                    if (message.length() > 160) {
                        message = message.substring(0, 160);
                    }
                }
                storage.saveState(UpdateManager.withStatus(
                    state,
                    10,
                    "Android installer failed (" + status + ")" + (message.isEmpty() ? "" : ": " + message),
                    -1
                ));
                WishwareHelpers.showUpdateReadyNotification(appContext, manifest.versionName);
            }
        } catch (IOException | RuntimeException exception) {
            // An IOException or RuntimeException from any branch is logged, and the broadcast then
            // ends normally.
            Log.w(TAG, "UPDATE_INSTALL_STATUS_FAILED", exception);
        }
    }
}
