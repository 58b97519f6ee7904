/*
 * One click listener serving several dialogs, where the mode picks the action and decides how the
 * three stored references are cast. Modes 0 to 4 treat them as the main activity, a scroll view
 * and an alert dialog, and hide the keyboard and close the dialog. Every other mode treats them as
 * a config activity and two text fields, and saves the entered credential.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dalrarix.wishware.ClawConfigActivity;
import com.dalrarix.wishware.terminal.MainActivity;

public final class DialogClickListener implements View.OnClickListener
{
  /**
   * Selects the branch in onClick; the stored references must match the types that branch casts
   * to, or a ClassCastException is thrown at click time.
   */
  public final int mode;
  public final Activity activity;
  public final View view;
  public final KeyEvent.Callback callback;

  public DialogClickListener(Activity activity, View view, KeyEvent.Callback callback, int mode)
  {
    this.mode = mode;
    this.activity = activity;
    this.view = view;
    this.callback = callback;
  }

  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: {
        MainActivity activity = (MainActivity) this.activity;
        ScrollView scrollView = (android.widget.ScrollView) this.view;
        AlertDialog dialog = (android.app.AlertDialog) this.callback;
        activity.hideKeyboard(scrollView);
        dialog.dismiss();
        // The follow-up runs on the native executor after the dialog closes; MainActivityAction
        // mode 1 resets the active session.
        activity.nativeExecutor.execute(new MainActivityAction(activity, 1));
        return;
      }
      case 1: {
        MainActivity activity = (MainActivity) this.activity;
        ScrollView scrollView = (android.widget.ScrollView) this.view;
        AlertDialog dialog = (android.app.AlertDialog) this.callback;
        activity.hideKeyboard(scrollView);
        dialog.dismiss();
        // MainActivityAction mode 2 stops the remote tmux session.
        activity.nativeExecutor.execute(new MainActivityAction(activity, 2));
        return;
      }
      case 2: {
        MainActivity activity = (MainActivity) this.activity;
        ScrollView scrollView = (android.widget.ScrollView) this.view;
        AlertDialog dialog = (android.app.AlertDialog) this.callback;
        activity.hideKeyboard(scrollView);
        dialog.dismiss();
        return;
      }
      case 3: {
        MainActivity activity = (MainActivity) this.activity;
        ScrollView scrollView = (android.widget.ScrollView) this.view;
        AlertDialog dialog = (android.app.AlertDialog) this.callback;
        activity.hideKeyboard(scrollView);
        dialog.dismiss();
        // Both login branches run a codex login command through TerminalLaunchTask: this one runs
        // the device-auth variant with the flag true, and mode 4 runs the plain command with
        // false.
        activity.nativeExecutor.execute(new TerminalLaunchTask(activity, "codex login --device-auth", true, 0));
        return;
      }
      case 4: {
        MainActivity activity = (MainActivity) this.activity;
        ScrollView scrollView = (android.widget.ScrollView) this.view;
        AlertDialog dialog = (android.app.AlertDialog) this.callback;
        activity.hideKeyboard(scrollView);
        dialog.dismiss();
        activity.nativeExecutor.execute(new TerminalLaunchTask(activity, "codex login", false, 0));
        return;
      }
      default: {
        ClawConfigActivity activity = (ClawConfigActivity) this.activity;
        EditText nameField = (EditText) this.view;
        EditText keyField = (EditText) this.callback;
        // getClass() throws NullPointerException here if the activity reference is null, before
        // either field is read.
        activity.getClass();
        String name = nameField.getText().toString().trim();
        String key = keyField.getText().toString();
        // The key field is cleared before saving, so the key text does not stay in the field after
        // the click; the name is trimmed but the key is passed exactly as typed.
        keyField.setText("");
        activity.saveOrDeleteAuth(name, key, false);
        return;
      }
    }
  }
}
