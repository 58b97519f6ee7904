/*
 * Connects the supervisor service to a log-watching notification bridge, with the behaviour chosen
 * by kind. Kind 1 starts the watcher with a kind 2 callback, delivers pending notifications once
 * and reconciles install state. Each kind 2 callback hands a kind 3 poll to the service executor,
 * and kind 3 clears the watcher's flag and then delivers notifications. Kind 0 only runs a
 * reconcile.
 */
package com.dalrarix.wishware;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClawBridgeTask implements Runnable {
    public final int kind;
    public final ClawSupervisorService service;

    public ClawBridgeTask(ClawSupervisorService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.service.reconcileSafely(false);
                break;
            case 1:
                try {
                    // If starting the watcher fails, the error is logged and the initial delivery
                    // and install reconcile still run.
                    this.service.appModeFileWatcher.watchLogs(new ClawBridgeTask(this.service, 2));
                } catch (IOException | RuntimeException error) {
                    Log.e("Wishware", "FLOOFCLAW_NOTIFICATION_BRIDGE_START_FAILED", error);
                }
                try {
                    this.service.appModeFileWatcher.deliverNotifications();
                } catch (IOException error) {
                    Log.w("Wishware", "FLOOFCLAW_NOTIFICATION_BRIDGE_POLL_FAILED", error);
                }
                this.service.reconcileInstallState();
                break;
            case 2:
                try {
                    // The callback only schedules the poll, so the delivery work runs on the
                    // executor instead of inside the watcher callback.
                    this.service.executor.execute(new ClawBridgeTask(this.service, 3));
                } catch (RejectedExecutionException ignored) {
                    // The executor rejected the poll; it is skipped.
                }
                break;
            default:
                ((AtomicBoolean) this.service.appModeFileWatcher.prefixDir).set(false);
                try {
                    this.service.appModeFileWatcher.deliverNotifications();
                } catch (IOException error) {
                    Log.w("Wishware", "FLOOFCLAW_NOTIFICATION_BRIDGE_POLL_FAILED", error);
                }
                break;
        }
    }
}
