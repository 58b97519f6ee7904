package com.dalrarix.wishware;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.claw.LifecycleAction;
import app.dispatch.WishwareHelpers;

/**
 * Kind 0 opens chat and 1 opens settings. Kinds 2 to 4 request start, stop and restart. Kind 5
 * confirms a memory clear, kinds 6 to 8 open a tool, 9 opens config, and any other kind opens
 * main.
 */
public final class ClawClickListener implements View.OnClickListener {
    public final ClawActivity activity;
    public final int kind;

    public ClawClickListener(ClawActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                int i = ClawActivity.ZERO;
                Activity activity = this.activity;
                WishwareHelpers.openChat(activity);
                break;
            case 1:
                int i2 = ClawActivity.ZERO;
                Activity activity2 = this.activity;
                WishwareHelpers.openSettings(activity2);
                break;
            case 2:
                int i3 = ClawActivity.ZERO;
                this.activity.requestLifecycle(LifecycleAction.START);
                break;
            case 3:
                int i4 = ClawActivity.ZERO;
                this.activity.requestLifecycle(LifecycleAction.STOP);
                break;
            case 4:
                int i5 = ClawActivity.ZERO;
                this.activity.requestLifecycle(LifecycleAction.RESTART);
                break;
            case 5:
                ClawActivity clawActivity = this.activity;
                // No dialog appears while busy. The clear starts only from the positive button,
                // through listener kind 2, and "no" just dismisses the dialog.
                if (!clawActivity.busy) {
                    new AlertDialog.Builder(clawActivity)
                            .setTitle(R.string.claw_clear_memory_title)
                            .setMessage(R.string.claw_clear_memory_message)
                            .setNegativeButton(R.string.claw_clear_memory_no, null)
                            .setPositiveButton(R.string.claw_clear_memory_yes, new DialogConfirmListener(clawActivity, 2))
                            .show();
                }
                break;
            case 6:
                int i7 = ClawActivity.ZERO;
                Activity activity3 = this.activity;
                // These tool names must match the names ClawToolActivity.selectTool receives:
                // "pulse", "tokenwatch" and "runflow".
                WishwareHelpers.openClawTool(activity3, "pulse");
                break;
            case 7:
                int i8 = ClawActivity.ZERO;
                Activity activity4 = this.activity;
                WishwareHelpers.openClawTool(activity4, "tokenwatch");
                break;
            case 8:
                int i9 = ClawActivity.ZERO;
                Activity activity5 = this.activity;
                WishwareHelpers.openClawTool(activity5, "runflow");
                break;
            case 9:
                int i10 = ClawActivity.ZERO;
                Activity activity6 = this.activity;
                WishwareHelpers.launchActivity(activity6, ClawConfigActivity.class, null);
                break;
            default:
                int i11 = ClawActivity.ZERO;
                Activity activity7 = this.activity;
                WishwareHelpers.openMain(activity7);
                break;
        }
    }
}
