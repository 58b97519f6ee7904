/*
 * Handles clicks on the apps screen: kind 0 closes the screen, and any other kind opens the
 * account page through the shared helpers.
 */
package com.dalrarix.wishware;

import android.view.View;

import app.dispatch.WishwareHelpers;

public final class WishwareAppsClickListener implements View.OnClickListener {
    public final WishwareAppsActivity activity;
    public final int kind;

    public WishwareAppsClickListener(WishwareAppsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                // Finishing removes this activity, which returns the user to the screen below it.
                this.activity.finish();
                break;
            default:
                WishwareHelpers.openAccountPage(this.activity);
                break;
        }
    }
}
