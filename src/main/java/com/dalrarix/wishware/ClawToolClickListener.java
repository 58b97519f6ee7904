/*
 * Handles clicks on the tool screen, with the constructor kind choosing the action. The actions
 * are: reloading the selected tool; navigating to main, chat, settings, the gateway screen or the
 * config screen; or switching between the pulse, tokenwatch and runflow tools.
 */
package com.dalrarix.wishware;

import android.view.View;

import app.dispatch.WishwareHelpers;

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
                this.activity.loadSelectedToolShell();
                break;
            case 1:
                WishwareHelpers.openMain(this.activity);
                break;
            case 2:
                WishwareHelpers.openChat(this.activity);
                break;
            case 3:
                WishwareHelpers.openSettings(this.activity);
                break;
            case 4:
                WishwareHelpers.openClaw(this.activity);
                break;
            case 5:
                // Button-driven switches pass true. The web client passes false when a navigation
                // inside the page has already changed the tool.
                this.activity.selectTool("pulse", true);
                break;
            case 6:
                this.activity.selectTool("tokenwatch", true);
                break;
            case 7:
                this.activity.selectTool("runflow", true);
                break;
            // Kind 8 and any other unmapped kind open the config screen.
            default:
                WishwareHelpers.launchActivity(this.activity, ClawConfigActivity.class, null);
                break;
        }
    }
}
