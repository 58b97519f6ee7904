/*
 * Shows a failure text on the gateway screen, on the UI thread, in one of three ways chosen by
 * kind. Each way acts only while its id still equals the activity's requestSerial, so results from
 * older requests are ignored.
 */
package com.dalrarix.wishware;

import app.claw.ClawStatus;

public final class ClawTextUpdateTask implements Runnable {
    public final int kind;
    public final ClawActivity activity;
    public final int id;
    public final String text;

    public ClawTextUpdateTask(ClawActivity activity, int id, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ClawActivity clawActivity = this.activity;
                // Kind 0 ends a status refresh. The refresh flag is cleared even when the id is
                // stale, so the next refresh is not blocked.
                clawActivity.refreshRunning = false;
                if (this.id == clawActivity.requestSerial) {
                    String message = this.text;
                    // The same message is shown only once in a row; kind 1 below shows its message
                    // every time.
                    if (!message.equals(clawActivity.lastMessage)) {
                        clawActivity.lastMessage = message;
                        clawActivity.showFailure(message);
                    }
                }
                break;
            case 1:
                ClawActivity clawActivity2 = this.activity;
                if (this.id == clawActivity2.requestSerial) {
                    String message = this.text;
                    clawActivity2.lastMessage = message;
                    clawActivity2.showFailure(message);
                }
                break;
            default:
                ClawActivity clawActivity3 = this.activity;
                if (this.id == clawActivity3.requestSerial) {
                    // The default kind ends a failed command: it clears busy, re-enables the
                    // buttons from the last known status and shows the text in the danger colour.
                    clawActivity3.busy = false;
                    ClawStatus gatewayStatus = clawActivity3.lastStatus;
                    // With no status yet only Start is enabled; with a status, Start is enabled
                    // when the gateway is stopped, and Stop and Restart when it is running.
                    if (gatewayStatus == null) {
                        clawActivity3.start.setEnabled(true);
                        clawActivity3.stop.setEnabled(false);
                        clawActivity3.restart.setEnabled(false);
                    } else {
                        clawActivity3.start.setEnabled(!gatewayStatus.running);
                        clawActivity3.stop.setEnabled(clawActivity3.lastStatus.running);
                        clawActivity3.restart.setEnabled(clawActivity3.lastStatus.running);
                    }
                    clawActivity3.clearMemory.setEnabled(true);
                    clawActivity3.commandStatus.setText(this.text);
                    clawActivity3.commandStatus.setTextColor(clawActivity3.getColor(R.color.floof_danger));
                }
                break;
        }
    }
}
