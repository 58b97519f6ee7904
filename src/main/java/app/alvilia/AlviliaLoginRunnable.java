/*
 * Task that reports a login outcome on AlviliaLoginActivity, chosen by action code. Codes 0, 1
 * and any unknown code all show the same failure message; code 2 clears the busy state, shows a
 * completion message that carries no amount, and then calls returnOrFinish.
 */
package app.alvilia;

import com.dalrarix.wishware.R;
import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;

public final class AlviliaLoginRunnable implements Runnable {
    public final int action;
    public final AlviliaLoginActivity activity;

    public AlviliaLoginRunnable(AlviliaLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.showError(R.string.alvilia_login_failed);
                break;
            case 1:
                this.activity.showError(R.string.alvilia_login_failed);
                break;
            case 2:
                AlviliaLoginActivity alviliaLoginActivity = this.activity;
                // The busy state is cleared first, in the same order as the amount-bearing
                // completion path in ViewUpdateRunnable.
                alviliaLoginActivity.setBusy(false);
                alviliaLoginActivity.statusView.setText(R.string.alvilia_login_complete_unavailable);
                alviliaLoginActivity.returnOrFinish();
                break;
            default:
                this.activity.showError(R.string.alvilia_login_failed);
                break;
        }
    }
}
