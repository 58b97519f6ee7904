/*
 * Finishes a remote-access start step once a CoreAsset result is known. Both modes run the given
 * StatusRefreshTask directly and then show the asset's assetPath as a banner. Mode 1 first starts
 * RemoteAccessService as a foreground service with the start action, but only when the asset is
 * executable. Which mode runs depends only on the constructor overload chosen.
 */
package app.ui;

import android.content.Intent;

import app.assets.CoreAsset;

import com.dalrarix.wishware.terminal.MainActivity;
import com.dalrarix.wishware.terminal.RemoteAccessService;

public final class RemoteAccessStarter implements Runnable {
    public final MainActivity activity;
    public final CoreAsset result;
    public final StatusRefreshTask action;
    public final int mode;

    /**
     * Argument order picks the mode: StatusRefreshTask before CoreAsset gives mode 0, and CoreAsset
     * before StatusRefreshTask gives mode 1.
     */
    public RemoteAccessStarter(MainActivity activity, StatusRefreshTask action, CoreAsset result) {
        this.mode = 0;
        this.activity = activity;
        this.action = action;
        this.result = result;
    }

    public RemoteAccessStarter(MainActivity activity, CoreAsset result, StatusRefreshTask action) {
        this.mode = 1;
        this.activity = activity;
        this.result = result;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                final StatusRefreshTask refreshTask = this.action;
                final CoreAsset asset = this.result;

                // The refresh is called inline rather than reposted, so it finishes before the
                // banner is shown.
                refreshTask.run();
                activity.showError(asset.assetPath);

                return;
            default:
                activity = this.activity;
                final CoreAsset result = this.result;
                final StatusRefreshTask action = this.action;

                // A non-executable asset skips the service start but still refreshes status and
                // shows assetPath.
                if (result.executable) {
                    Intent intent = new Intent(activity, RemoteAccessService.class);
                    intent.setAction("com.dalrarix.wishware.REMOTE_ACCESS_START");
                    activity.startForegroundService(intent);
                }

                action.run();

                activity.showError(result.assetPath);

                return;

        }
    }
}
