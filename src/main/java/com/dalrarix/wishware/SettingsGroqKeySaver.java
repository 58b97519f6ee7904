/*
 * Mode 0 validates a Groq API key, stores it with a synchronous commit and reports the outcome to
 * SettingsActionTask in mode 1. Any other mode saves authorized keys for remote access and hands
 * the resulting CoreAsset to SettingsRemoteAccessTask in mode 2.
 */
package com.dalrarix.wishware;

import android.content.SharedPreferences;

import app.assets.CoreAsset;
import app.config.AppPrefs;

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
        boolean saved;
        switch (this.mode) {
            case 0:
                try {
                    AppPrefs appPrefs = this.activity.advancedPrefs;
                    // If validateApiKey throws IllegalArgumentException, nothing is written and
                    // false is reported.
                    String validKey = AppPrefs.validateApiKey(this.apiKey);
                    SharedPreferences.Editor editor = appPrefs.prefs.edit();
                    editor.putString("groq_api_key", validKey);
                    saved = editor.commit();
                } catch (IllegalArgumentException e) {
                    saved = false;
                }
                this.activity.runOnUiThread(new SettingsActionTask(this.activity, saved, 1));
                return;
            default:
                CoreAsset result = this.activity.remoteAccess.saveAuthorizedKeys(this.apiKey);
                this.activity.runOnUiThread(new SettingsRemoteAccessTask(this.activity, result, 2));
                return;
        }
    }
}
