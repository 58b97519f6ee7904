package com.dalrarix.wishware;

import android.content.SharedPreferences;

import app.assets.CoreAsset;
import app.config.AppPrefs;

/**
 * Mode 0 stores a validated key. Any other mode passes the key to remote access configure.
 */
public final class SettingsGroqKeySaver implements Runnable {
    public final SettingsActivity activity;
    public final String apiKey;
    public final int mode;

    public SettingsGroqKeySaver(SettingsActivity activity, String apiKey, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.apiKey = apiKey;
    }

    @Override
    public final void run() {
        boolean z;
        switch (this.mode) {
            case 0:
                int i = SettingsActivity.INITIAL_VALUE;
                try {
                    AppPrefs appPrefs = this.activity.advancedPrefs;
                    // An invalid key makes validateApiKey throw IllegalArgumentException, which is
                    // reported as a failed save, so the key never reaches prefs.
                    String validateApiKey = AppPrefs.validateApiKey(this.apiKey);
                    SharedPreferences.Editor edit = appPrefs.prefs.edit();
                    edit.putString("groq_api_key", validateApiKey);
                    // commit makes the reported result match the actual write.
                    z = edit.commit();
                } catch (IllegalArgumentException e) {
                    z = false;
                }
                this.activity.runOnUiThread(new SettingsActionTask(this.activity, z, 1));
                return;
            default:
                CoreAsset e2 = this.activity.remoteAccess.saveAuthorizedKeys(this.apiKey);
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, e2, 2));
                return;
        }
    }
}
