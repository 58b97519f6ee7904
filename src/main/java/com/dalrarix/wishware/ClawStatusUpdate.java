/*
 * Runnable posted to the UI thread that applies a fetched ClawStatus to ClawActivity; mode 0
 * labels it as a verified status, and any other mode labels it as a finished memory clear.
 */
package com.dalrarix.wishware;

import app.claw.ClawStatus;

public final class ClawStatusUpdate implements Runnable {
    public final int mode;
    public final ClawActivity activity;
    public final int index;
    public final ClawStatus result;
    public ClawStatusUpdate(ClawActivity target, int index, ClawStatus result, int mode) {
        this.mode = mode;
        this.activity = target;
        this.index = index;
        this.result = result;
    }
    @Override
    public final void run() {
        switch (mode) {
        case 0:
        ClawActivity clawActivity = activity;
        // The result is applied only while its index still equals the activity's requestSerial, so
        // a reply to a superseded request is dropped.
        if (index == clawActivity.requestSerial) {
            clawActivity.setBusy(clawActivity.getString(R.string.claw_status_verified), false);
            clawActivity.showGatewayStatus(result);
        }
        return;
        default:
        ClawActivity activity = this.activity;
        if (index == activity.requestSerial) {
            activity.setBusy(activity.getString(R.string.claw_clear_memory_complete), false);
            activity.showGatewayStatus(result);
        }
        return;
        }
    }
}
