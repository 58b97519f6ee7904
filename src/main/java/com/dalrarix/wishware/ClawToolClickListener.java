package com.dalrarix.wishware;

import android.app.Activity;
import android.view.View;

import app.dispatch.WishwareHelpers;

/**
 * Kind 0 reloads and kinds 1 to 4 navigate to main, chat, settings and claw. Kinds 5 to 7 select a
 * tool, and any other kind opens the config screen.
 */
public final class ClawToolClickListener implements View.OnClickListener {
    public final ClawToolActivity activity;
    public final int kind;

    public ClawToolClickListener(ClawToolActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                int i = ClawToolActivity.INITIAL_STATE;
                this.activity.loadSelectedToolShell();
                break;
            case 1:
                int i2 = ClawToolActivity.INITIAL_STATE;
                Activity activity = this.activity;
                WishwareHelpers.openMain(activity);
                break;
            case 2:
                int i3 = ClawToolActivity.INITIAL_STATE;
                Activity activity2 = this.activity;
                WishwareHelpers.openChat(activity2);
                break;
            case 3:
                int i4 = ClawToolActivity.INITIAL_STATE;
                Activity activity3 = this.activity;
                WishwareHelpers.openSettings(activity3);
                break;
            case 4:
                int i5 = ClawToolActivity.INITIAL_STATE;
                Activity activity4 = this.activity;
                WishwareHelpers.openClaw(activity4);
                break;
            case 5:
                int i6 = ClawToolActivity.INITIAL_STATE;
                // Button taps pass true. Link navigation in ClawToolWebClient selects the same
                // names with false.
                this.activity.selectTool("pulse", true);
                break;
            case 6:
                int i7 = ClawToolActivity.INITIAL_STATE;
                this.activity.selectTool("tokenwatch", true);
                break;
            case 7:
                int i8 = ClawToolActivity.INITIAL_STATE;
                this.activity.selectTool("runflow", true);
                break;
            default:
                int i9 = ClawToolActivity.INITIAL_STATE;
                Activity activity5 = this.activity;
                WishwareHelpers.launchActivity(activity5, ClawConfigActivity.class, null);
                break;
        }
    }
}
