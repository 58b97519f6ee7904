package com.dalrarix.wishware;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import app.dispatch.ActionRunnable;

import com.dalrarix.wishware.terminal.ExternalSessionIntentReceiver;
import com.dalrarix.wishware.terminal.MainActivity;

import java.util.concurrent.ExecutorService;

/**
 * Dialog button handler. mode selects the action and the types of activity and extra.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object extra;

    public DialogClickListener(Activity activity, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                ClawConfigActivity clawConfigActivity = (ClawConfigActivity) this.activity;
                EditText editText = (EditText) this.extra;
                int i2 = ClawConfigActivity.DEFAULT_STATE;
                // The typed name is trimmed so surrounding spaces are not part of the endpoint.
                clawConfigActivity.saveOrDeleteAuth(editText.getText().toString().trim(), "", true);
                return;
            case 1:
                ClawToolActivity clawToolActivity = (ClawToolActivity) this.activity;
                Uri uri = (Uri) this.extra;
                int i3 = ClawToolActivity.INITIAL_STATE;
                try {
                    // No installed app may handle the URI. That case shows a toast instead of
                    // failing.
                    clawToolActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(clawToolActivity, R.string.claw_external_cancel, 0).show();
                    return;
                }
            case 2:
                MainActivity mainActivity = (MainActivity) this.activity;
                EditText editText2 = (EditText) this.extra;
                boolean z = MainActivity.isActive;
                // The trimmed key is stored with apply before recording starts.
                mainActivity.getSharedPreferences("wishware_terminal", 0).edit().putString("groq_api_key", editText2.getText().toString().trim()).apply();
                mainActivity.startMicRecording();
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) this.activity;
                ActionRunnable actionRunnable = (ActionRunnable) this.extra;
                boolean z2 = MainActivity.isActive;
                ExecutorService executorService = ExternalSessionIntentReceiver.executor;
                // The permission is saved before the pending action runs, and the message confirms
                // the change.
                mainActivity2.getSharedPreferences("wishware_terminal", 0).edit().putBoolean("allow_external_session_input", true).apply();
                actionRunnable.run();
                mainActivity2.showError("External session input enabled");
                return;
        }
    }
}
