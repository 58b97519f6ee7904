/*
 * Reports a failed background config request, with the mode choosing how much of the screen to
 * reset. Each mode acts only while the activity isn't destroyed and requestId still equals
 * requestCounter, so an error from a superseded request is dropped. Mode 0 also empties the form
 * and its pending bindings, and mode 1 can open a reload dialog. Every mode ends by calling
 * setBusy with the error text and false.
 */
package com.dalrarix.wishware;

import android.app.AlertDialog;

import java.io.IOException;

public final class ConfigErrorReporter implements Runnable {
    public final ClawConfigActivity activity;
    public final int mode;
    public final int requestId;
    public final IOException error;

    public ConfigErrorReporter(ClawConfigActivity activity, int requestId, IOException error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (!this.activity.destroyed && this.requestId == this.activity.requestCounter) {
                    // The bindings are cleared along with the views, so no binding outlives the
                    // field it referred to.
                    this.activity.formLayout.removeAllViews();
                    this.activity.pendingBindings.clear();
                    this.activity.setBusy(ClawConfigActivity.errorMessage(this.error), false);
                    return;
                }
                break;
            case 1:
                if (!this.activity.destroyed && this.requestId == this.activity.requestCounter) {
                    this.activity.setBusy(ClawConfigActivity.errorMessage(this.error), false);
                    // The error text is matched by prefix, so only a message that starts with
                    // FLOOFCLAW_CONFIG_CONCURRENT_EDIT opens the dialog. Reload goes through
                    // DialogConfirmListener in mode 3, and Cancel has no listener and only closes
                    // the dialog.
                    if (ClawConfigActivity.errorMessage(this.error).startsWith("FLOOFCLAW_CONFIG_CONCURRENT_EDIT")) {
                        new AlertDialog.Builder(this.activity).setTitle(R.string.config_concurrent_title).setMessage(R.string.config_concurrent_message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.config_reload, new DialogConfirmListener(this.activity, 3)).show();
                        return;
                    }
                    return;
                }
                break;
            case 2:
                if (!this.activity.destroyed && this.requestId == this.activity.requestCounter) {
                    this.activity.setBusy(ClawConfigActivity.errorMessage(this.error), false);
                    return;
                }
                break;
            default:
                if (!this.activity.destroyed && this.requestId == this.activity.requestCounter) {
                    this.activity.setBusy(ClawConfigActivity.errorMessage(this.error), false);
                    return;
                }
                break;
        }
    }
}
