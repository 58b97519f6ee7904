/*
 * Click handler for the login screen's buttons, with action choosing the behavior: 0 closes the
 * activity and any other value starts the login flow through beginLogin.
 */
package app.alvilia;

import android.view.View;

import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;

public final class AlviliaLoginClickListener implements View.OnClickListener {
    public final int action;
    public final AlviliaLoginActivity activity;

    public AlviliaLoginClickListener(AlviliaLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // An unknown action code falls through to beginLogin, never to finish.
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            default:
                this.activity.beginLogin();
                return;
        }
    }
}
