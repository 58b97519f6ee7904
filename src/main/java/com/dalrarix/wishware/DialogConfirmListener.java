/*
 * Handles the confirming button of dialogs for six kinds, with obj cast to the type that kind
 * expects. Some kinds act directly on the UI thread, such as opening the claw screen, opening
 * advanced settings or reloading config. Others mark the screen busy or saving and then hand work
 * to the screen's executor. The default kind runs the given launch task directly.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.dispatch.WishwareHelpers;
import app.ui.TerminalLaunchTask;

/**
 * Callbacks for the confirming button of dialogs on several screens, selected by {@code kind}.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Object obj;

    public DialogConfirmListener(Object obj, int kind) {
        this.kind = kind;
        this.obj = obj;
    }


    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0: {
            final ChatActivity a = (ChatActivity) obj;
            a.skipNextRefresh = true;
            WishwareHelpers.openClaw(a);
            return;
            }
            // Opens settings with the advanced flag set in the intent.
            case 1: {
            final ChatVoiceDialog voiceDialog = (ChatVoiceDialog) obj;
            final Activity a = voiceDialog.activity;
            final Intent intent =
                    new Intent(a, SettingsActivity.class);
            intent.putExtra("wishware_settings_advanced", true);
            a.startActivity(intent);
            return;
            }
            case 2: {
            final ClawActivity a = (ClawActivity) obj;
            // Does nothing while a claw job is busy. Otherwise it takes a new request serial,
            // marks the screen busy and runs ClawWorker kind 0 with that serial on the executor.
            if (a.busy) {
            } else {
                final int token = ++a.requestSerial;
                a.setBusy(a.getString(R.string.claw_clear_memory_running), true);
                a.executor.execute(new ClawWorker(a, token, 0));
            }
            return;
            }
            case 3: {
            final ClawConfigActivity a = (ClawConfigActivity) obj;
            a.reload();
            return;
            }
            case 4: {
            final SettingsActivity a = (SettingsActivity) obj;
            // Saving state is shown before SettingsBackgroundTask kind 4 is queued.
            a.setSaving(true);
            a.executor.execute(new SettingsBackgroundTask(a, 4));
            return;
            }
            default: {
            final TerminalLaunchTask proceed =
                    (TerminalLaunchTask) obj;
            // Runs the launch task on the dialog's calling thread, not on an executor.
            proceed.run();
            return;
            }
        }
    }
}
