package com.dalrarix.wishware;

import android.content.SharedPreferences;

import app.assets.CoreAsset;
import app.ui.RemoteStatus;
import app.dispatch.ActionRunnable;
import app.alvilia.AlviliaClient;

import java.io.IOException;

/**
 * Settings work that runs off the UI thread. Each mode posts its result back with runOnUiThread.
 */
public final class SettingsBackgroundTask implements Runnable {
    public final SettingsActivity activity;
    public final int mode;

    public SettingsBackgroundTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean z = false;
        switch (this.mode) {
            case 0:
                int i = SettingsActivity.INITIAL_VALUE;
                try {
                    // Keeps the checked catch below valid.
                    if (false) {
                        throw (IOException) null;
                    }
                    AlviliaClient alviliaClient = new AlviliaClient(this.activity);
                    // z becomes true only if clearing the credentials and the profile prefs both
                    // finish without an IOException.
                    alviliaClient.clearCredentials();
                    alviliaClient.context.getSharedPreferences("wishware_alvilia_profile", 0).edit().clear().apply();
                    z = true;
                } catch (IOException e) {
                }
                this.activity.runOnUiThread(new SettingsActionTask(this.activity, z, 2));
                return;
            case 1:
                CoreAsset b = this.activity.remoteAccess.disableRemoteAccess();
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, b, 0));
                return;
            case 2:
                CoreAsset c2 = this.activity.remoteAccess.enableWithKeys("");
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, c2, 1));
                return;
            case 3:
                final RemoteStatus status = this.activity.remoteAccess.refreshStatus();
                final SettingsActivity settingsActivity = this.activity;
                settingsActivity.runOnUiThread(new ActionRunnable(settingsActivity, status, 6));
                return;
            case 4:
                SharedPreferences.Editor edit = this.activity.advancedPrefs.prefs.edit();
                edit.remove("groq_api_key");
                // commit is used instead of apply so the UI can report whether the removal was
                // actually written.
                boolean commit = edit.commit();
                this.activity.runOnUiThread(new SettingsActionTask(this.activity, commit, 3));
                return;
            default:
                // This mode runs after starting the foreground service failed. Remote access is
                // disabled again and the failure is reported through mode 3.
                CoreAsset stopped = this.activity.remoteAccess.disableRemoteAccess();
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, stopped, 3));
                return;
        }
    }
}
