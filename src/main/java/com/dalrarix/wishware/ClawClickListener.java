/*
 * Handles clicks on the gateway screen, with the kind given at construction choosing each button's
 * action. The actions are: navigation to chat, settings, main, the config screen or one of three
 * tool pages; a start, stop or restart lifecycle request; or a confirmation dialog before memory
 * is cleared.
 */
package com.dalrarix.wishware;

import android.app.AlertDialog;
import android.view.View;

import app.claw.LifecycleAction;
import app.dispatch.WishwareHelpers;

public final class ClawClickListener implements View.OnClickListener {
    public final ClawActivity activity;
    public final int kind;

    public ClawClickListener(ClawActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 9 are mapped explicitly, and any other kind opens the main screen.
        switch (this.kind) {
            case 0:
                WishwareHelpers.openChat(this.activity);
                break;
            case 1:
                WishwareHelpers.openSettings(this.activity);
                break;
            case 2:
                this.activity.requestLifecycle(LifecycleAction.START);
                break;
            case 3:
                this.activity.requestLifecycle(LifecycleAction.STOP);
                break;
            case 4:
                this.activity.requestLifecycle(LifecycleAction.RESTART);
                break;
            case 5:
                ClawActivity clawActivity = this.activity;
                // The clear-memory dialog is not offered while the activity is busy, so another
                // clear cannot be requested from this button during a running operation.
                if (!clawActivity.busy) {
                    // Confirming hands off to DialogConfirmListener with kind 2, and the negative
                    // button only dismisses the dialog.
                    new AlertDialog.Builder(clawActivity)
                            .setTitle(R.string.claw_clear_memory_title)
                            .setMessage(R.string.claw_clear_memory_message)
                            .setNegativeButton(R.string.claw_clear_memory_no, null)
                            .setPositiveButton(R.string.claw_clear_memory_yes, new DialogConfirmListener(clawActivity, 2))
                            .show();
                }
                break;
            case 6:
                // These tool ids are the same ones ClawToolActivity.selectTool receives elsewhere
                // in this code.
                WishwareHelpers.openClawTool(this.activity, "pulse");
                break;
            case 7:
                WishwareHelpers.openClawTool(this.activity, "tokenwatch");
                break;
            case 8:
                WishwareHelpers.openClawTool(this.activity, "runflow");
                break;
            case 9:
                WishwareHelpers.launchActivity(this.activity, ClawConfigActivity.class, null);
                break;
            default:
                WishwareHelpers.openMain(this.activity);
                break;
        }
    }
}
