package com.dalrarix.wishware;

import android.view.View;

import app.claw.ClawStatus;
import app.claw.FloofClawRunner;
import app.claw.NamedItemList;

import java.util.List;

/**
 * Applies a finished config request: the new source, the reselected file, the restart button and
 * the status text.
 */
public final class ConfigLoadedUpdater implements Runnable {
    public final ClawConfigActivity activity;
    public final String fileName;
    public final ClawStatus snapshot;
    public final NamedItemList store;
    public final int requestId;
    public final FloofClawRunner result;

    public ConfigLoadedUpdater(ClawConfigActivity clawConfigActivity, int i, NamedItemList itemList, String str, FloofClawRunner floofClawRunner, ClawStatus clawStatus) {
        this.activity = clawConfigActivity;
        this.requestId = i;
        this.store = itemList;
        this.fileName = str;
        this.result = floofClawRunner;
        this.snapshot = clawStatus;
    }

    @Override
    public final void run() {
        boolean z = this.snapshot.running;
        // Stale results are dropped when a newer request has taken requestCounter or the activity
        // is gone.
        if (!this.activity.destroyed && this.requestId == this.activity.requestCounter) {
            this.activity.configSource = this.store;
            ClawConfigActivity clawConfigActivity = this.activity;
            NamedItemList itemList = this.store;
            // The file is looked up again by name in the new store, so configFile points into the
            // current source. It is null if the name is absent.
            clawConfigActivity.configFile = itemList.findByName(this.fileName);
            this.activity.renderForm();
            // The restart button shows only when the runner allows it and the status says a
            // restart is required.
            boolean z2 = this.result.prepareOnRun && z;
            View view = this.activity.restartButton;
            int i = 8;
            if (z2) {
                i = 0;
            }
            view.setVisibility(i);
            // An empty change list gives "no changes". Otherwise the text depends on whether a
            // restart is required now or the change applies at the next start.
            this.activity.setBusy(((List) this.result.snapshot).isEmpty() ? this.activity.getString(R.string.config_no_changes) : z ? this.activity.getString(R.string.config_saved_restart) : this.activity.getString(R.string.config_saved_next_start), false);
        }
    }
}
