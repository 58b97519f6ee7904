/*
 * Handles a dialog button click, with the mode choosing how activity and extra are cast. Mode 0
 * sends the trimmed endpoint name from an EditText to saveOrDeleteAuth with an empty value. Mode 1
 * opens a Uri, mode 2 stores a Groq key and starts recording, and any other mode turns on external
 * session input. Pairing a mode with the wrong objects throws ClassCastException.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import app.dispatch.ActionRunnable;

import com.dalrarix.wishware.terminal.MainActivity;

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
                EditText endpointField = (EditText) this.extra;
                clawConfigActivity.saveOrDeleteAuth(endpointField.getText().toString().trim(), "", true);
                return;
            case 1:
                ClawToolActivity clawToolActivity = (ClawToolActivity) this.activity;
                Uri uri = (Uri) this.extra;
                try {
                    // If no app can handle the VIEW intent, a short toast is shown instead of
                    // letting ActivityNotFoundException escape.
                    clawToolActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(clawToolActivity, R.string.claw_external_cancel, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                MainActivity mainActivity = (MainActivity) this.activity;
                EditText keyField = (EditText) this.extra;
                // apply() updates the in-memory prefs at once and writes to disk in the
                // background, so recording starts without waiting for the write.
                mainActivity.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE).edit().putString("groq_api_key", keyField.getText().toString().trim()).apply();
                mainActivity.startMicRecording();
                return;
            default:
                MainActivity host = (MainActivity) this.activity;
                ActionRunnable actionRunnable = (ActionRunnable) this.extra;
                // The flag is stored before the held ActionRunnable runs, so the in-memory prefs
                // already show input as allowed when that action runs.
                host.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE).edit().putBoolean("allow_external_session_input", true).apply();
                actionRunnable.run();
                host.showError("External session input enabled");
                return;
        }
    }
}
