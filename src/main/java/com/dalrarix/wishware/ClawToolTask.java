/*
 * Brings up the local tool server for the tool screen and keeps the UI in step, with each kind a
 * separate step. Kind 0 creates the loopback server off the UI thread and, if the activity is
 * still alive, stores it and posts kind 1 to load the tool page. Kind 2 fetches gateway status and
 * posts it to the UI. Kind 3 shows the generating state; kind 4 shows the ready state and queues a
 * kind 2 status check.
 */
package com.dalrarix.wishware;

import android.view.View;

import java.io.IOException;

import app.claw.ClawStatus;
import app.claw.GatewayManager;
import app.claw.LoopbackServer;
import app.dispatch.ActionRunnable;

public final class ClawToolTask implements Runnable {
    public final ClawToolActivity activity;
    public final int kind;

    public ClawToolTask(ClawToolActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ClawToolActivity clawToolActivity = this.activity;
                LoopbackServer server;
                try {
                    server = new LoopbackServer(clawToolActivity.getApplicationContext(), clawToolActivity);
                } catch (IOException error) {
                    // A construction failure is reported on the UI thread, and no further step
                    // runs.
                    clawToolActivity.runOnUiThread(new ActionRunnable(clawToolActivity, error, 2));
                    return;
                }
                // If the activity was destroyed while the server was starting, the server is
                // closed rather than stored, so it is not left open with no owner.
                if (clawToolActivity.destroyed) {
                    server.close();
                } else {
                    clawToolActivity.toolClient = server;
                    clawToolActivity.runOnUiThread(new ClawToolTask(clawToolActivity, 1));
                }
                break;
            case 1:
                this.activity.loadSelectedToolShell();
                break;
            case 2:
                ClawToolActivity clawToolActivity3 = this.activity;
                try {
                    ClawStatus status = new GatewayManager(clawToolActivity3.getApplicationContext(), true).fetchStatus();
                    clawToolActivity3.runOnUiThread(new ActionRunnable(clawToolActivity3, status, 4));
                } catch (IOException ignored) {
                }
                break;
            case 3:
                ClawToolActivity clawToolActivity4 = this.activity;
                // Both UI steps skip their view updates once the activity is destroyed.
                if (!clawToolActivity4.destroyed) {
                    clawToolActivity4.progressBar.setVisibility(View.VISIBLE);
                    clawToolActivity4.stateText.setText(R.string.claw_tool_generating);
                }
                break;
            default:
                ClawToolActivity clawToolActivity5 = this.activity;
                if (!clawToolActivity5.destroyed) {
                    clawToolActivity5.progressBar.setVisibility(View.GONE);
                    clawToolActivity5.failureText.setVisibility(View.GONE);
                    clawToolActivity5.stateText.setText(R.string.claw_tool_ready);
                    clawToolActivity5.executor.execute(new ClawToolTask(clawToolActivity5, 2));
                }
                break;
        }
    }
}
