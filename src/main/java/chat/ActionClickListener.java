/*
 * Routes a click to one of two handlers, chosen by kind. Kind 0 expects a MessageAdapter as target
 * and starts the Alvilia login on the activity held by its setupHandler. Any other kind expects a
 * ManaBarView and passes the click on to that bar's signedOutClickListener, with the bar as the
 * view, but only while the bar's state is 3.
 */
package chat;

import android.view.View;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;
import com.dalrarix.wishware.ui.ManaBarView;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ChatActivity chatActivity = ((MessageAdapter) target).setupHandler.activity;
                AlviliaLoginActivity.startLogin(chatActivity);
                return;
            default:
                // A target of the wrong type fails here with ClassCastException. In any state
                // other than 3, or with no listener set, the click is dropped.
                ManaBarView manaBarView = (ManaBarView) target;
                if (manaBarView.state == 3) {
                    View.OnClickListener onClickListener = manaBarView.signedOutClickListener;
                    if (onClickListener != null) {
                        onClickListener.onClick(manaBarView);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
