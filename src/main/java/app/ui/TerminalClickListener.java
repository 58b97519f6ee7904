package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;
import com.dalrarix.wishware.terminal.RemoteAccessService;

import app.dispatch.ActionRunnable;

/**
 * One listener for two click actions, picked by mode. Mode 0 starts a session connect and any
 * other value stops remote access and revokes an entry. The meaning of view, data1 and data2
 * depends on the mode.
 */
public final class TerminalClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final View view;
    public final Object data1;
    public final Object data2;

    public TerminalClickListener(MainActivity activity, View view, Object data1, Object data2, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.data1 = data1;
        this.data2 = data2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                TextView textView = (TextView) this.view;
                String label = (String) this.data1;
                String mode = (String) this.data2;
                // The connecting flag turns repeated taps into no-ops. It is set before any work
                // is queued.
                if (!activity.connecting) {
                    activity.connecting = true;
                    activity.terminalMode = mode;
                    activity.saveActiveMode(mode);
                    activity.setSessionItemsEnabled(false);
                    String connectText = label + "\nconnecting...";
                    SpannableString connectSs = new SpannableString(connectText);
                    // The label keeps a light color, and the text after the first newline becomes
                    // the orange 12dp status line. A newline inside label would move this split
                    // earlier.
                    int nlIdx = connectText.indexOf('\n');
                    connectSs.setSpan(
                            new ForegroundColorSpan(Color.rgb(226, 231, 240)), 0, nlIdx,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    connectSs.setSpan(
                            new ForegroundColorSpan(Color.rgb(246, 174, 91)), nlIdx + 1, connectText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    connectSs.setSpan(
                            new AbsoluteSizeSpan(12, true), nlIdx + 1, connectText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(connectSs);
                    activity.updateInputHint();
                    activity.hideSessionDrawer();
                    activity.nativeExecutor.execute(
                            new TerminalAction(activity, mode, 5));
                    return;
                }
                return;
            default:
                MainActivity mainActivity = this.activity;
                ScrollView revokeRoot = (ScrollView) this.view;
                Button revokeButton = (Button) this.data1;
                StatusRefreshTask revokeEntry = (StatusRefreshTask) this.data2;
                // Stops the remote access service through an action intent. It also disables the
                // button before queueing job 15, so further taps on it do nothing.
                mainActivity.hideKeyboard(revokeRoot);
                Intent stopIntent = new Intent(mainActivity, RemoteAccessService.class);
                stopIntent.setAction("com.dalrarix.wishware.REMOTE_ACCESS_STOP");
                mainActivity.startService(stopIntent);
                revokeButton.setEnabled(false);
                mainActivity.nativeExecutor.execute(
                        new ActionRunnable(mainActivity, revokeEntry, 15));
                return;
        }
    }
}
