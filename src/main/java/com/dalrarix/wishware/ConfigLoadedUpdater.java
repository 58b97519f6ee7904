/*
 * Applies a finished config load or save. It installs the loaded store, looks up the shown file by
 * name, rebuilds the form, and sets the restart button and the status text. The result is ignored
 * unless the activity isn't destroyed and requestId still equals requestCounter.
 */
package com.dalrarix.wishware;

import android.view.View;

import app.claw.ClawStatus;
import app.claw.FloofClawRunner;
import app.claw.NamedItemList;

import java.util.List;

public final class ConfigLoadedUpdater implements Runnable {
    public final ClawConfigActivity activity;
    public final String fileName;
    public final ClawStatus snapshot;
    public final NamedItemList store;
    public final int requestId;
    public final FloofClawRunner result;

    public ConfigLoadedUpdater(ClawConfigActivity activity, int requestId, NamedItemList store, String fileName, FloofClawRunner result, ClawStatus status) {
        this.activity = activity;
        this.requestId = requestId;
        this.store = store;
        this.fileName = fileName;
        this.result = result;
        this.snapshot = status;
    }

    @Override
    public final void run() {
        boolean running = this.snapshot.running;
        if (!this.activity.destroyed && this.requestId == this.activity.requestCounter) {
            this.activity.configSource = this.store;
            this.activity.configFile = this.store.findByName(this.fileName);
            this.activity.renderForm();
            // Restart is shown only when the result has prepareOnRun set and the status snapshot
            // says the runner is running.
            boolean showRestart = this.result.prepareOnRun && running;
            View view = this.activity.restartButton;
            int visibility = View.GONE;
            if (showRestart) {
                visibility = View.VISIBLE;
            }
            view.setVisibility(visibility);
            // An empty result snapshot counts as no changes. Otherwise the message says whether
            // the saved changes need a restart (running) or take effect on the next start.
            this.activity.setBusy(((List) this.result.snapshot).isEmpty() ? this.activity.getString(R.string.config_no_changes) : running ? this.activity.getString(R.string.config_saved_restart) : this.activity.getString(R.string.config_saved_next_start), false);
        }
    }
}
