/*
 * Runs a RemoteAccessService step chosen by kind. Kind 0 disables remote access, then posts kind 2
 * to the main handler. Kind 1 runs a watchdog tick. Any kind above 2, or a negative kind, enables
 * access with an empty key string. Kind 1 and the enable path both post a ServiceStatusTask
 * carrying the controller result. Kind 2 takes the service out of the foreground and stops it.
 */
package app.ui;

import app.assets.CoreAsset;
import com.dalrarix.wishware.terminal.RemoteAccessService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final RemoteAccessService service;
    public ServiceTask(RemoteAccessService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var service = this.service;
                service.controller.disableRemoteAccess();
                service.mainHandler.post(new ServiceTask(service, 2));
            }
            case 1 -> {
                var service = this.service;
                var result = service.controller.watchdogTick();
                // The controller result carries its status in targetPath. The cast throws
                // ClassCastException if anything other than a RemoteStatus is stored there.
                var status = (RemoteStatus) result.targetPath;
                service.mainHandler.post(new ServiceStatusTask(service, status, result));
            }
            case 2 -> {
                service.stopForeground(true);
                service.stopSelf();
            }
            default -> {
                var service = this.service;
                try {
                    CoreAsset result;
                    var controller = service.controller;
                    // The controller's monitor is held during enableWithKeys, so the call does not
                    // overlap other code that synchronizes on the same controller.
                    synchronized (controller) {
                        result = controller.enableWithKeys("");
                    }
                    RemoteStatus status = (RemoteStatus) result.targetPath;
                    // The (result, status) argument order selects ServiceStatusTask kind 1, which
                    // also checks result.executable.
                    service.mainHandler.post(new ServiceStatusTask(service, result, status));
                } finally {
                    // The finally block clears foregroundStarted even when enabling throws, so the
                    // flag cannot stay set after a failure.
                    service.foregroundStarted = false;
                }
            }
        }
    }
}
