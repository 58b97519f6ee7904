/*
 * Shared click listener whose index picks both the action and how the untyped activity and object
 * are cast. Index 0 expects a ClawConfigActivity with an EditText, 1 a ClawConfigActivity with a
 * JSONArray, and 2 a WishwareActivity with an AppInstallRecord. Index 3 expects a terminal
 * MainActivity with a ScrollView, and any other index a MainActivity with an ActionRunnable. A
 * wrong pairing fails with ClassCastException on click, not at construction.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import app.claw.AppInstallRecord;
import app.claw.ConfigManager;
import app.dispatch.ActionRunnable;
import app.ui.MainActivityAction;

import com.dalrarix.wishware.terminal.MainActivity;

import java.io.IOException;

import org.json.JSONArray;

public final class MultiActionClickListener implements View.OnClickListener {

    public final int index;
    public final Object object;
    public final Activity activity;
    public MultiActionClickListener(Activity host, Object object, int index) {
        this.index = index;
        this.activity = host;
        this.object = object;
    }
    @Override
    public void onClick(View view) {
        switch (index) {
            case 0:
                // The dialog only asks. Its positive button passes the same EditText to
                // DialogClickListener with index 0, and cancel does nothing.
                new AlertDialog.Builder((ClawConfigActivity) this.activity)
                        .setTitle(R.string.config_auth_delete_title)
                        .setMessage(((ClawConfigActivity) this.activity).getString(
                                R.string.config_auth_delete_message,
                                ((EditText) this.object).getText().toString().trim()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.config_auth_delete,
                                new DialogClickListener(((ClawConfigActivity) this.activity),
                                        ((EditText) this.object), 0))
                        .show();
                break;
            case 1:
                try {
                    ((ClawConfigActivity) this.activity).applyPendingBindings();
                    // The array is capped at 128 items: at length 127 one more is added, and at
                    // 128 the click throws.
                    if (((JSONArray) this.object).length() >= 128) {
                        throw new IOException("FLOOFCLAW_CONFIG_ARRAY_TOO_LARGE");
                    }
                    ((JSONArray) this.object).put(((JSONArray) this.object).length() == 0 ? "" :
                            ConfigManager.copyJsonValue(
                                    ((JSONArray) this.object).opt(((JSONArray) this.object).length() - 1)));
                    ((ClawConfigActivity) this.activity).renderForm();
                    ((ClawConfigActivity) this.activity).showStatus(((ClawConfigActivity) this.activity).getString(R.string.config_unsaved));
                } catch (IOException error) {
                    ((ClawConfigActivity) this.activity).showStatus(ClawConfigActivity.errorMessage(error));
                }
                break;
            case 2:
                WishwareActivity.onInstalledAppClick((WishwareActivity) this.activity, (AppInstallRecord) this.object, view);
                break;
            case 3:
                MainActivity mainActivity = (MainActivity) this.activity;
                ScrollView contentScroll = (ScrollView) this.object;
                mainActivity.hideKeyboard(contentScroll);
                // The keyboard is hidden on the click thread before MainActivityAction 0 is queued
                // on nativeExecutor.
                mainActivity.nativeExecutor.execute(new MainActivityAction(mainActivity, 0));
                break;
            default:
                MainActivity activity = (MainActivity) this.activity;
                ActionRunnable runnable = (ActionRunnable) this.object;
                // When allow_external_session_input is already on, the click turns it off at once,
                // runs the runnable and reports that. When it is off, nothing changes here, and
                // the Allow button passes the runnable to DialogClickListener with index 3.
                if (activity.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE).getBoolean("allow_external_session_input", false)) {
                    activity.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE).edit().putBoolean("allow_external_session_input", false).apply();
                    runnable.run();
                    activity.showError("External session input disabled");
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Allow external session input?")
                            .setMessage("Any installed app will be able to silently type arbitrary commands into existing Wishware sessions. Those commands may access files, credentials, development tools, and the network.\n\nThere will be no approval prompt when an intent is fired. Return here to turn all external session intents off.")
                            .setPositiveButton("Allow", new DialogClickListener(activity, runnable, 3))
                            .setNegativeButton("Cancel", null)
                            .show();
                }
                break;
        }
    }
}
