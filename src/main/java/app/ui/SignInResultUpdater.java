/*
 * Applies the result of a CodexAuthTask on the UI thread. The constructor that is used sets the
 * mode. A ChatOutputSink renders the status line, colour, detail text and button states. A
 * ProvisioningMonitor shows its message and then calls startSignInCheck with the same dialog and
 * views. Both modes drop the update if the activity is finishing or destroyed or the dialog is no
 * longer showing.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import app.assets.ChatOutputSink;
import app.assets.ProvisioningMonitor;

import com.dalrarix.wishware.terminal.MainActivity;

public final class SignInResultUpdater implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView statusText;
    /**
     * Holds either a ChatOutputSink (mode 0) or a ProvisioningMonitor (mode 1); run casts
     * according to mode, so the two must stay paired.
     */
    public final Object result;
    public final TextView detailText;
    public final Button checkButton;
    public final Button signInButton;
    public final Button secondSignInButton;
    public final Button signOutButton;
    public final int mode;

    public SignInResultUpdater(final MainActivity activity, final AlertDialog dialog, final TextView statusText, final ChatOutputSink chatOutputSink, final TextView detailText, final Button checkButton, final Button signInButton, final Button secondSignInButton, final Button signOutButton) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.statusText = statusText;
        this.result = chatOutputSink;
        this.detailText = detailText;
        this.checkButton = checkButton;
        this.signInButton = signInButton;
        this.secondSignInButton = secondSignInButton;
        this.signOutButton = signOutButton;
    }

    public SignInResultUpdater(final MainActivity activity, final AlertDialog dialog, final ProvisioningMonitor provisioningMonitor, final TextView statusText, final TextView detailText, final Button checkButton, final Button signInButton, final Button secondSignInButton, final Button signOutButton) {
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.result = provisioningMonitor;
        this.statusText = statusText;
        this.detailText = detailText;
        this.checkButton = checkButton;
        this.signInButton = signInButton;
        this.secondSignInButton = secondSignInButton;
        this.signOutButton = signOutButton;
    }

    @Override
    public void run() {
        switch (this.mode) {
            // Handles mode 0 and any value other than 1.
            default: {
                final Activity activity = this.activity;
                final Dialog dialog = this.dialog;
                final TextView statusText = this.statusText;
                final ChatOutputSink chatOutputSink = (ChatOutputSink) this.result;
                // Red unless the status level says otherwise.
                int color = Color.rgb(255, 103, 103);
                final int level = chatOutputSink.generation;
                final TextView detailText = this.detailText;
                final Button checkButton = this.checkButton;
                final Button signInButton = this.signInButton;
                final Button secondSignInButton = this.secondSignInButton;
                final Button signOutButton = this.signOutButton;
                // The update arrives asynchronously, so the activity may be gone or the dialog
                // closed by then; in that case the views are left alone.
                if (activity.isFinishing()) {
                    break;
                }
                if (activity.isDestroyed()) {
                    break;
                }
                if (!dialog.isShowing()) {
                    break;
                }
                statusText.setText("Sign-in status: " + chatOutputSink.label);
                // Worked mapping: level 1 is green with sign-out enabled; level 2 is amber; level
                // 3 is grey with both sign-in buttons disabled; level 4 or any other value keeps
                // the red default with sign-in enabled and sign-out disabled.
                if (level == 1) {
                    color = Color.rgb(95, 215, 138);
                }
                else if (level == 2) {
                    color = Color.rgb(246, 174, 91);
                }
                else if (level == 3) {
                    color = Color.rgb(116, 124, 139);
                }
                statusText.setTextColor(color);
                detailText.setText(((String) chatOutputSink.activity).concat("\n\nOpenAI authentication is owned by the official Codex CLI in Wishware’s private home."));
                // The check button is always re-enabled, undoing the disabling done when the
                // operation started.
                checkButton.setEnabled(true);
                signInButton.setEnabled(level != 3);
                secondSignInButton.setEnabled(level != 3);
                // Sign-out is offered only when the level is 1.
                signOutButton.setEnabled(level == 1);
                break;
            }
            case 1: {
                final MainActivity activity = this.activity;
                final AlertDialog dialog = this.dialog;
                final ProvisioningMonitor provisioningMonitor = (ProvisioningMonitor) this.result;
                final TextView statusText = this.statusText;
                final TextView detailText = this.detailText;
                final Button checkButton = this.checkButton;
                final Button signInButton = this.signInButton;
                final Button secondSignInButton = this.secondSignInButton;
                final Button signOutButton = this.signOutButton;
                if (activity.isFinishing()) {
                    break;
                }
                if (activity.isDestroyed()) {
                    break;
                }
                if (!dialog.isShowing()) {
                    break;
                }
                // The sign-out message is shown through showError regardless of whether it reports
                // success or failure.
                activity.showError((String) provisioningMonitor.context);
                // The same views are passed on, so the follow-up result lands in this dialog.
                activity.startSignInCheck(dialog, statusText, detailText, checkButton, signInButton, secondSignInButton, signOutButton);
                break;
            }
        }
    }
}
