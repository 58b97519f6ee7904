/*
 * Click handler that deletes the entry at index from a config JSON array, redraws the form and
 * marks the config as unsaved.
 */
package com.dalrarix.wishware;

import android.view.View;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Removes one entry from a config array and re-renders the form.
 */
public final class ClawConfigRemoveClickListener implements View.OnClickListener {
    public final ClawConfigActivity activity;
    public final JSONArray array;
    public final int index;

    public ClawConfigRemoveClickListener(ClawConfigActivity activity, JSONArray array, int index) {
        this.activity = activity;
        this.array = array;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        JSONArray array = this.array;
        int index = this.index;
        ClawConfigActivity activity = this.activity;
        try {
            // Pending field bindings are applied before the removal. An IOException from this step
            // or from renderForm stops the sequence and shows the error as status instead of the
            // unsaved notice.
            activity.applyPendingBindings();
            array.remove(index);
            activity.renderForm();
            activity.showStatus(activity.getString(R.string.config_unsaved));
        } catch (IOException e) {
            activity.showStatus(ClawConfigActivity.errorMessage(e));
        }
    }
}
