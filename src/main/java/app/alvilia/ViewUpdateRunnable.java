/*
 * Task that delivers one long value to a UI target picked by action: code 0 completes login on
 * AlviliaLoginActivity, formatting the value into the completion message before returnOrFinish,
 * and any other code passes the value to HomeMagicSurfaceView.extendDeadline.
 */
package app.alvilia;

import android.view.KeyEvent;

import com.dalrarix.wishware.R;
import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;
import com.dalrarix.wishware.ui.HomeMagicSurfaceView;

public final class ViewUpdateRunnable implements Runnable {
    public final int action;
    /**
     * Typed broadly as KeyEvent.Callback so one class can hold either target; the caller must pair
     * each action with the matching type, or the cast in run throws ClassCastException.
     */
    public final KeyEvent.Callback target;
    public final long value;

    public ViewUpdateRunnable(KeyEvent.Callback target, long value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                AlviliaLoginActivity alviliaLoginActivity = (AlviliaLoginActivity) this.target;
                long amount = this.value;
                alviliaLoginActivity.setBusy(false);
                alviliaLoginActivity.statusView.setText(alviliaLoginActivity.getString(R.string.alvilia_login_complete, Long.valueOf(amount)));
                alviliaLoginActivity.returnOrFinish();
                break;
            default:
                HomeMagicSurfaceView homeMagicSurfaceView = (HomeMagicSurfaceView) this.target;
                long extension = this.value;
                homeMagicSurfaceView.extendDeadline(extension);
                break;
        }
    }
}
