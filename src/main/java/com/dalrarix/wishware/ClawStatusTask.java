/*
 * Probes gateway status off the UI thread for the gateway screen. On success it posts the result
 * to the UI thread as a UiUpdateTask; on an IOException it posts a ClawTextUpdateTask failure
 * message instead. The id travels with the result so the UI side can discard responses from
 * superseded requests.
 */
package com.dalrarix.wishware;

import java.io.IOException;

import app.claw.ClawStatus;

public final class ClawStatusTask implements Runnable {
    public final ClawActivity activity;
    public final int id;
    public final boolean showStatusText;

    public ClawStatusTask(ClawActivity activity, int id, boolean showStatusText) {
        this.activity = activity;
        this.id = id;
        this.showStatusText = showStatusText;
    }

    @Override
    public final void run() {
        ClawActivity activity = this.activity;
        try {
            ClawStatus status = activity.monitor.fetchStatus();
            activity.runOnUiThread(new UiUpdateTask(activity, this.id, this.showStatusText, status, 0));
        } catch (IOException error) {
            String message = ClawActivity.errorMessageOf(error);
            activity.runOnUiThread(new ClawTextUpdateTask(activity, this.id, message, 0));
        }
    }
}
