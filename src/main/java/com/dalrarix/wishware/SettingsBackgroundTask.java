/*
 * Runs settings jobs on the activity's executor and posts each result back with runOnUiThread.
 * Mode 0 clears the Alvilia credentials and the profile prefs, 1 and the default disable remote
 * access, 2 enables it, 3 refreshes the remote status, and 4 removes the stored Groq key. Mode 1
 * and the default both call disableRemoteAccess but report through different
 * SettingsRemoteAccessTask modes, 0 and 3.
 */
package com.dalrarix.wishware;

import android.content.Context;
import android.content.SharedPreferences;

import app.assets.CoreAsset;
import app.ui.RemoteStatus;
import app.dispatch.ActionRunnable;
import app.alvilia.AlviliaClient;

import java.io.IOException;

public final class SettingsBackgroundTask implements Runnable {
    public final SettingsActivity activity;
    public final int mode;

    public SettingsBackgroundTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean cleared = false;
        switch (this.mode) {
            case 0:
                try {
                    // Keeps the checked catch below valid.
                    if (false) {
                        throw (IOException) null;
                    }
                    AlviliaClient alviliaClient = new AlviliaClient(this.activity);
                    // cleared becomes true only if clearing the credentials and the profile prefs
                    // both finish without an IOException.
                    alviliaClient.clearCredentials();
                    alviliaClient.context.getSharedPreferences("wishware_alvilia_profile", Context.MODE_PRIVATE).edit().clear().apply();
                    cleared = true;
                } catch (IOException e) {
                }
                // SettingsActionTask in mode 2 receives the outcome on the UI thread whether or
                // not clearing failed.
                this.activity.runOnUiThread(new SettingsActionTask(this.activity, cleared, 2));
                return;
            case 1:
                CoreAsset disabled = this.activity.remoteAccess.disableRemoteAccess();
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, disabled, 0));
                return;
            case 2:
                // enableWithKeys gets an empty string as its key argument.
                CoreAsset enabled = this.activity.remoteAccess.enableWithKeys("");
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, enabled, 1));
                return;
            case 3:
                final RemoteStatus status = this.activity.remoteAccess.refreshStatus();
                final SettingsActivity settingsActivity = this.activity;
                // ActionRunnable in mode 6 delivers the refreshed status to the activity on the UI
                // thread.
                settingsActivity.runOnUiThread(new ActionRunnable(settingsActivity, status, 6));
                return;
            case 4:
                SharedPreferences.Editor editor = this.activity.advancedPrefs.prefs.edit();
                editor.remove("groq_api_key");
                // commit() writes synchronously and returns whether the write succeeded, which
                // gives SettingsActionTask in mode 3 a real result without blocking the UI thread.
                boolean committed = editor.commit();
                this.activity.runOnUiThread(new SettingsActionTask(this.activity, committed, 3));
                return;
            default:
                // Mode 5 is queued by SettingsRemoteAccessTask when starting the foreground
                // service throws. It disables remote access again and reports through mode 3.
                CoreAsset stopped = this.activity.remoteAccess.disableRemoteAccess();
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, stopped, 3));
                return;
        }
    }
}
