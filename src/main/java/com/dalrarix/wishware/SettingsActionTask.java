/*
 * Runnable whose index picks one follow-up job for settings or the updater. Index 0 commits
 * add_more_heart, 1 and 3 report saving or clearing the whisper key, and 2 reports a logout and
 * queues ActionRunnable 5. Any other index tries to install a pending update. The flag carries a
 * checked state, a job's success, or, on the install path, a request to install now.
 */
package com.dalrarix.wishware;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.dispatch.ActionRunnable;
import app.dispatch.LocalStateStore;
import app.dispatch.WishwareHelpers;
import app.alvilia.AlviliaClient;
import app.update.UpdateManager;
import app.update.UpdateManifest;
import app.update.UpdateState;

import java.io.IOException;

public final class SettingsActionTask implements Runnable {

    public final int index;
    public final Context context;
    public final boolean flag;
    public SettingsActionTask(Context host, boolean flag, int index) {
        this.index = index;
        this.context = host;
        this.flag = flag;
    }
    @Override
    public void run() {
        int mode = index;
        boolean flag = this.flag;
        Context host = this.context;
        switch (mode) {
            case 0:
                ((SettingsActivity) host).advancedPrefs.prefs.edit().putBoolean("add_more_heart", this.flag).commit();
                break;
            case 1:
                final SettingsActivity settings = (SettingsActivity) host;
                settings.whisperInput.setText("");
                settings.setSaving(false);
                // flag true means the save succeeded. Either way the input is cleared and saving
                // mode ends.
                settings.saveStatus.setText(flag
                        ? R.string.app_settings_key_saved
                        : R.string.app_settings_key_save_failed);
                settings.refreshWhisperKey();
                break;
            case 2:
                SettingsActivity activity = (SettingsActivity) host;
                if (flag) {
                } else {
                    activity.accountStatus.setText(R.string.settings_account_logout_failed);
                }

                // A fresh AlviliaClient is queued with ActionRunnable 5 whether or not the logout
                // succeeded.
                final AlviliaClient account =
                        new AlviliaClient(activity);
                activity.executor.execute(new ActionRunnable(activity, account, 5));
                break;
            case 3:
                final SettingsActivity settingsActivity = (SettingsActivity) host;
        settingsActivity.setSaving(false);
        settingsActivity.saveStatus.setText(flag
                ? R.string.app_settings_key_cleared
                : R.string.app_settings_key_save_failed);
        settingsActivity.refreshWhisperKey();
                break;
            default:
                LocalStateStore local = UpdateManager
                    .storage(host);
            UpdateState state = local.loadState();
            UpdateManifest manifest = state.manifest;
        if (manifest != null) {
            String versionName = manifest.versionName;
            int status = state.status;
            // Only a downloaded or ready update can be installed.
            if (status == 5 || status == 6) {
            try {
                // Any IOException or RuntimeException from verification, permission setup or
                // staging goes to the catch below. It reports the failure with state.startedAt and
                // still posts the ready notification.
                WishwareHelpers.verifyUpdateApk(host, local.pendingApkFile(), manifest);
                if (!host.getPackageManager().canRequestPackageInstalls()) {
                    // Without install permission, the state is saved with status 6, and a
                    // notification opens SettingsActivity with wishware_settings_update set.
                    // Request code 43001 with FLAG_UPDATE_CURRENT makes a repeat post replace the
                    // extras of the same PendingIntent, and FLAG_IMMUTABLE stops the receiver from
                    // changing it.
                    local.saveState(UpdateManager.withStatus(state, 6, "Allow Wishware to install this update", -1));
                    final String title = host.getString(R.string.update_permission_title);
                    String body = host.getString(R.string.update_permission_detail);
                    Intent intent = new Intent(host, SettingsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("wishware_settings_update", true);
                    PendingIntent open = PendingIntent.getActivity(host,
                            43001, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    WishwareHelpers.showUpdateNotification(host, title, body, open);
                } else if (flag || WishwareApplication.isActivityVisible()) {
                    UpdateManager.stageInstall(host, local, state);
                } else {
                    WishwareHelpers.showUpdateReadyNotification(host, versionName);
                }
            } catch (IOException | RuntimeException error) {
                UpdateManager.reportFailure(local, state.startedAt, error);
                WishwareHelpers.showUpdateReadyNotification(host, versionName);
            }
            }
        }
                break;
        }
    }
}
