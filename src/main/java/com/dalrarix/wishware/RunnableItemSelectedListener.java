/*
 * Wraps an `ActionRunnable` as a spinner selection listener. Any selection runs the action in
 * every mode. Clearing the selection runs it only when `mode` is not 0.
 */
package com.dalrarix.wishware;

import android.view.View;
import android.widget.AdapterView;

import app.dispatch.ActionRunnable;

public final class RunnableItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final int mode;
    /**
     * Must be an `ActionRunnable`, or the casts in the callbacks fail.
     */
    public final Runnable action;

    public RunnableItemSelectedListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    private void discardSelection(AdapterView<?> parent) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view,
                                     int position, long id) {
        if (mode != 0) {
            ((ActionRunnable) action).run();
            return;
        }

        ((ActionRunnable) action).run();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // In mode 0, clearing the selection leaves the action unrun.
        if (mode == 0) {
            return;
        }

        ((ActionRunnable) action).run();
    }

}
