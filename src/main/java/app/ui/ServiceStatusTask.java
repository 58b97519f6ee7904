/*
 * Applies a remote-access result to RemoteAccessService once it has been posted to the service's
 * main handler. If the service is still running, it either shuts the service down or refreshes its
 * notification using the result's asset path and the status. The two constructors differ only in
 * argument order, which sets kind 0 or 1. Kind 0 stops the service only when status.enabled is
 * false. Kind 1 also stops it when result.executable is false. Nothing happens if service.running
 * is already false by the time this runs.
 */
package app.ui;

import app.assets.CoreAsset;
import com.dalrarix.wishware.terminal.RemoteAccessService;

public final class ServiceStatusTask implements Runnable {
    public final int kind;
    public final RemoteAccessService service;
    public final RemoteStatus status;
    public final CoreAsset result;

	public ServiceStatusTask(RemoteAccessService service, RemoteStatus status, CoreAsset result) {
        kind = 0;
        this.service = service;
        this.status = status;
        this.result = result;
    }

    public ServiceStatusTask(RemoteAccessService service, CoreAsset result, RemoteStatus status) {
        kind = 1;
        this.service = service;
        this.result = result;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var service = this.service;
                var status = this.status;
                var result = this.result;
                // The running check skips all work if the service stopped between the post and
                // this run.
                if (service.running) {
                    if (!status.enabled) {
                        // running is cleared first, then pending refreshTask callbacks are removed
                        // so no further refresh runs. Only after that is the service taken out of
                        // the foreground, with its notification removed, and stopped.
                        service.running = false;
                        service.mainHandler.removeCallbacks(service.refreshTask);
                        service.stopForeground(true);
                        service.stopSelf();
                    } else {
                        service.showNotification(service.buildNotification(RemoteAccessService.notificationText(
                            result.assetPath,
                            status
                        )));
                    }
                }
            }
            default -> {
                var service = this.service;
                var result = this.result;
                var status = this.status;
                if (service.running) {
                    // This is the kind built by the enable path; it treats a non-executable result
                    // the same as a disabled status.
                    if (!result.executable || !status.enabled) {
                        service.running = false;
                        service.mainHandler.removeCallbacks(service.refreshTask);
                        service.stopForeground(true);
                        service.stopSelf();
                    } else {
                        service.showNotification(service.buildNotification(RemoteAccessService.notificationText(
                            result.assetPath,
                            status
                        )));
                    }
                }
            }
        }
    }
}
