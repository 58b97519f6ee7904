/*
 * Starts a Codex sign-out when its button is tapped. It hides the keyboard, claims
 * activity.signInInFlight, disables all four buttons, shows a signing-out status and submits a
 * mode-0 CodexAuthTask to signInExecutor. That task clears the flag and posts the result, which
 * re-enables the buttons. If the executor rejects the task, the flag is released here and the
 * status reports that sign-out stopped.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;

import java.util.concurrent.RejectedExecutionException;

public final class SignOutClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final ScrollView scrollView;
    public final TextView statusText;
    public final TextView detailText;
    public final Button checkButton;
    public final Button signInButton;
    public final Button secondSignInButton;
    public final Button signOutButton;

    public SignOutClickListener(final MainActivity activity, final ScrollView scrollView, final AlertDialog dialog, final TextView statusText, final TextView detailText, final Button checkButton, final Button signInButton, final Button secondSignInButton, final Button signOutButton) {
        this.activity = activity;
        this.dialog = dialog;
        this.scrollView = scrollView;
        this.statusText = statusText;
        this.detailText = detailText;
        this.checkButton = checkButton;
        this.signInButton = signInButton;
        this.secondSignInButton = secondSignInButton;
        this.signOutButton = signOutButton;
    }

    @Override
    public void onClick(final View view) {
        final MainActivity activity = this.activity;
        final ScrollView scrollView = this.scrollView;
        final AlertDialog dialog = this.dialog;
        final TextView statusText = this.statusText;
        final TextView detailText = this.detailText;
        final Button checkButton = this.checkButton;
        final Button signInButton = this.signInButton;
        final Button secondSignInButton = this.secondSignInButton;
        final Button signOutButton = this.signOutButton;
        activity.hideKeyboard(scrollView);
        // Only one sign-in operation may run at a time.
        if (!activity.signInInFlight.compareAndSet(false, true)) {
            return;
        }
        statusText.setText("Sign-in status: Signing out…");
        // The buttons stay disabled until SignInResultUpdater sets them again from the result.
        checkButton.setEnabled(false);
        signInButton.setEnabled(false);
        secondSignInButton.setEnabled(false);
        signOutButton.setEnabled(false);
        try {
            activity.signInExecutor.execute(new CodexAuthTask(activity, dialog, statusText, detailText, checkButton, signInButton, secondSignInButton, signOutButton, 0));
        } catch (final RejectedExecutionException ex) {
            // The task never ran, so nothing else would clear the flag; resetting it lets a later
            // tap try again.
            activity.signInInFlight.set(false);
            statusText.setText("Sign-in status: Sign-out stopped");
        }
    }
}
