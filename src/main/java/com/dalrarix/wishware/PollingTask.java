/*
 * Self-rescheduling poll loop whose mode picks the target. Mode 0 refreshes ClawActivity status
 * every 2 seconds, mode 1 schedules a LocalRuntimeService runtime start every 15 seconds, and any
 * other mode runs a RemoteAccessService ServiceTask on its executor every 15 seconds.
 */
package com.dalrarix.wishware;

import android.content.ContextWrapper;

import app.ui.ServiceTask;

import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.terminal.RemoteAccessService;

public final class PollingTask implements Runnable {
    public final int mode;
    public final ContextWrapper target;
    public PollingTask(ContextWrapper target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    @Override
    public final void run() {
        switch (mode) {
        case 0:
        ClawActivity activity = (ClawActivity)target;
        // Each tick reposts itself only while its flag holds, so once the flag is false the loop
        // ends and a new post is needed to restart it.
        if (activity.resumed) {
            activity.requestStatusRefresh();
            activity.mainHandler.postDelayed(this, 2000L);
        }
        return;

        case 1:
        if (((LocalRuntimeService)target).foregroundStarted) {
            ((LocalRuntimeService)target).scheduleRuntimeStart();
            ((LocalRuntimeService)target).mainHandler.postDelayed(this, 15000L);
        }
        return;

        default:
        if (((RemoteAccessService)target).running) {
            ((RemoteAccessService)target).executor.execute(new ServiceTask((RemoteAccessService)target, 1));
            ((RemoteAccessService)target).mainHandler.postDelayed(this, 15000L);
        }
        }
    }
}
