/*
 * Applies a remote-access result, with the mode naming the job that produced it. Mode 0 follows a
 * disable and sends a stop intent to RemoteAccessService. Mode 1 follows an enable and starts the
 * service in the foreground, mode 2 follows a key save, and any other mode follows a failed start.
 */
package com.dalrarix.wishware;

import android.content.Intent;

import app.assets.CoreAsset;
import app.ui.RemoteStatus;

import com.dalrarix.wishware.terminal.RemoteAccessService;

public final class SettingsRemoteAccessTask implements Runnable {
    public final SettingsActivity activity;
    public final CoreAsset result;
    public final int mode;

    public SettingsRemoteAccessTask(SettingsActivity activity, CoreAsset result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Intent intent = new Intent(this.activity, RemoteAccessService.class);
                intent.setAction("com.dalrarix.wishware.REMOTE_ACCESS_STOP");
                this.activity.startService(intent);
                this.activity.onSshUpdate(this.result);
                return;
            case 1:
                // A result that isn't executable skips starting the service and is only shown
                // through onSshUpdate.
                if (!this.result.executable) {
                    this.activity.onSshUpdate(this.result);
                    return;
                }
                try {
                    Intent startIntent = new Intent(this.activity, RemoteAccessService.class);
                    startIntent.setAction("com.dalrarix.wishware.REMOTE_ACCESS_START");
                    this.activity.startForegroundService(startIntent);
                    this.activity.onSshUpdate(this.result);
                    return;
                } catch (RuntimeException e) {
                    this.activity.executor.execute(new SettingsBackgroundTask(this.activity, 5));
                    return;
                }
            case 2:
                this.activity.onSshUpdate(this.result);
                return;
            default:
                this.activity.busy = false;
                this.activity.sshFeedback.setText(R.string.app_settings_ssh_service_failed);
                // busy is cleared before the status stored in result.targetPath is applied as a
                // RemoteStatus.
                this.activity.applySshState((RemoteStatus) this.result.targetPath);
                return;
        }
    }
}
