/*
 * Click listener for every settings button, with the action index choosing among closing the
 * screen, going to other screens, copying SSH setup commands, and saving or clearing the whisper
 * key. Other indices toggle SSH, open another app by package name or its store page, check for or
 * install updates, or run account actions. Saves, SSH toggles and logout go to host.executor and
 * installs to UpdateManager.worker, after this thread updates status text, busy flags and buttons.
 */
package com.dalrarix.wishware;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import java.util.concurrent.Executor;

public final class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final SettingsActivity activity;
    public SettingsClickListener(SettingsActivity host, int actionType) {
        this.action = actionType;
        this.activity = host;
    }
    @Override
    public void onClick(View view) {
        int mode = action;
        SettingsActivity host = activity;
        switch (mode) {
            // Indices 0, 5 and 9 all close the screen, 6 and 15 open the main screen, and 7 and 16
            // open chat.
            case 0:
        host.finish();
            return;
            case 1:
        // busy is set before SettingsGroqKeySaver index 1 is queued with the typed SSH key, so
        // later taps return early while busy stays set.
        if (host.busy) {
            return;
        }
        String key = host.sshPublicKey.getText().toString();
        host.busy = true;
        host.sshFeedback.setText(R.string.app_settings_ssh_key_saving);
        host.refreshSshKeyState();
        host.executor.execute(new SettingsGroqKeySaver(host, key, 1));
        return;
            case 2: {
        String command = host.getString(R.string.app_settings_ssh_setup_new_command);
        // Without a clipboard service the copy is skipped and the feedback text is left unchanged.
        // Cases 3 and 4 do the same with other command strings.
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Laptop SSH setup command", command));
            host.sshFeedback.setText(R.string.app_settings_ssh_setup_command_copied);
        }
        return;
            }
            case 3: {
        String command = host.getString(R.string.app_settings_ssh_setup_copy_command);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Laptop SSH setup command", command));
            host.sshFeedback.setText(R.string.app_settings_ssh_setup_command_copied);
        }
        return;
            }
            case 4: {
        String command = host.getString(R.string.app_settings_ssh_setup_show_command);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Laptop SSH setup command", command));
            host.sshFeedback.setText(R.string.app_settings_ssh_setup_command_copied);
        }
        return;
            }
            case 5:
        host.finish();
            return;
            case 6:
        app.dispatch.WishwareHelpers.openMain(host);
        return;
            case 7:
        app.dispatch.WishwareHelpers.openChat(host);
        return;
            case 8:
        app.dispatch.WishwareHelpers.launchActivity(host,
                com.dalrarix.wishware.terminal.MainActivity.class,
                "com.dalrarix.wishware.OPEN_LOCAL_SHELL");
        return;
            case 9:
        host.finish();
            return;
            case 10:
            String whisperKey = host.whisperInput.getText().toString();
            // A blank key leaves the stored key untouched; for example "   " shows the unchanged
            // message with no validation or save.
            if (whisperKey.trim().isEmpty()) {
                host.saveStatus.setText(R.string.app_settings_key_blank_unchanged);
                return;
            }
            try {
                app.config.AppPrefs.validateApiKey(whisperKey);
            } catch (IllegalArgumentException error) {
                host.saveStatus.setText(R.string.app_settings_key_invalid);
                return;
            }
            // setSaving(true) runs only after validation passes, so an invalid key does not enter
            // saving state. SettingsGroqKeySaver index 0 does the save on the executor.
            host.setSaving(true);
            host.executor.execute(new SettingsGroqKeySaver(host, whisperKey, 0));
            return;
            case 11:
        // The confirmation appears only when a non-blank key is stored in advancedPrefs, and its
        // positive button passes the work to DialogConfirmListener 4.
        if (!host.advancedPrefs.prefs.getString("groq_api_key", "").trim().isEmpty()) {
            new AlertDialog.Builder(host)
                    .setTitle(R.string.app_settings_key_clear_title)
                    .setMessage(R.string.app_settings_key_clear_message)
                    .setPositiveButton(R.string.app_settings_key_clear,
                            new DialogConfirmListener(host, 4))
                    .setNegativeButton(R.string.app_settings_cancel, null)
                    .show();
        }
            return;
            case 12:
        Executor settingsWorker = host.executor;
        // The tap is ignored while busy or before sshState is loaded. The task index follows the
        // current state: 1 when sshState.enabled is true, 2 when false.
        if (!host.busy && host.sshState != null) {
            host.busy = true;
            host.sshFeedback.setText(R.string.app_settings_ssh_working);
            host.applySshState(host.sshState);
            if (host.sshState.enabled) {
                settingsWorker.execute(new SettingsBackgroundTask(host, 1));
            } else {
                settingsWorker.execute(new SettingsBackgroundTask(host, 2));
            }
        }
            return;
            case 13: {
        // Nothing is copied until a non-empty hostName is known.
        if (host.sshState == null || host.sshState.hostName.isEmpty()) {
            return;
        }
        String command = host.sshState.hostName;
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Wishware SSH command", command));
            host.sshFeedback.setText(R.string.app_settings_ssh_copied);
        }
            return;
            }
            case 14:
        String tailscalePackage = "com.tailscale.ipn";
        try {
            // If the package is installed but has no launch intent, or NameNotFoundException is
            // thrown, control falls through to the store links.
            host.getPackageManager().getPackageInfo(tailscalePackage, 0);
            android.content.Intent launch =
                    host.getPackageManager().getLaunchIntentForPackage(tailscalePackage);
            if (launch != null) {
                host.startActivity(launch);
                return;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        try {
            // The market: link needs a store app. Without one the web page is tried, and the
            // failure text appears only when no activity handles either link.
            host.startActivity(new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("market://details?id=" + tailscalePackage)));
        } catch (android.content.ActivityNotFoundException marketUnavailable) {
            try {
                host.startActivity(new android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://play.google.com/store/apps/details?id="
                                + tailscalePackage)));
            } catch (android.content.ActivityNotFoundException webUnavailable) {
                host.sshFeedback.setText(R.string.app_settings_ssh_open_failed);
            }
        }
            return;
            case 15:
        app.dispatch.WishwareHelpers.openMain(host);
            return;
            case 16:
        app.dispatch.WishwareHelpers.openChat(host);
            return;
            case 17:
        android.content.Intent advanced = new android.content.Intent(host, SettingsActivity.class);
        advanced.putExtra("wishware_settings_advanced", true);
        host.startActivity(advanced);
            return;
            case 18:
        try {
            // With no browser, the failure shows as a toast instead of in sshFeedback.
            host.startActivity(new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://developer.example/wishware-app")));
        } catch (android.content.ActivityNotFoundException error) {
            android.widget.Toast.makeText(host, R.string.app_settings_about_visit_failed,
                    android.widget.Toast.LENGTH_SHORT).show();
        }
            return;
            case 19:
        // Status 5 always queues the install task. Status 6 queues it only when installs are
        // allowed, and otherwise opens this package's unknown-sources setting, falling back to
        // security settings. Statuses 2, 4, 7 and 8 do nothing, and any other status starts a new
        // check with the current time.
        int status = app.update.UpdateManager.storage(host).loadState().status;
        if (status == 5) {
            Context appContext = host.getApplicationContext();
            // The application context is passed, so the task on UpdateManager.worker does not hold
            // this activity. flag true sends it down SettingsActionTask's install path as a
            // request to install now.
            app.update.UpdateManager.worker
                    .execute(new SettingsActionTask(appContext, true, 4));
        } else if (status == 6) {
            if (host.getPackageManager().canRequestPackageInstalls()) {
                Context appContext = host.getApplicationContext();
                app.update.UpdateManager.worker
                        .execute(new SettingsActionTask(appContext, true, 4));
            } else {
                try {
                    host.startActivity(new android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:" + host.getPackageName())));
                } catch (android.content.ActivityNotFoundException error) {
                    host.startActivity(new android.content.Intent(
                            android.provider.Settings.ACTION_SECURITY_SETTINGS));
                }
            }
        } else if (status != 2
                && status != 4
                && status != 7
                && status != 8) {
            app.update.UpdateManager.startCheck(host.getApplicationContext(),
                    System.currentTimeMillis(), true);
        }
            return;
            case 20:
        final app.alvilia.AlviliaClient client =
                new app.alvilia.AlviliaClient(host);
        // With a valid key, the account and buy buttons are disabled before SettingsBackgroundTask
        // 0 runs. Without one, the login screen opens instead.
        if (client.hasValidKey()) {
            host.accountAction.setEnabled(false);
            host.buyManaButton.setEnabled(false);
            host.executor.execute(new SettingsBackgroundTask(host, 0));
        } else {
            com.dalrarix.wishware.alvilia.AlviliaLoginActivity.startLogin(host);
        }
            return;
            default:
        try {
            // If no activity can open the account page, the ActivityNotFoundException is caught
            // and the account status shows the unavailable text.
            app.dispatch.WishwareHelpers.openAccountPage(host);
        } catch (android.content.ActivityNotFoundException error) {
            host.accountStatus.setText(R.string.settings_account_purchase_unavailable);
        }
            return;
        }
    }
}
