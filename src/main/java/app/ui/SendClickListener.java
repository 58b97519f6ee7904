/*
 * Send handler shared by two dialogs. It hides the keyboard, takes the input text, disables the
 * send button and queues a background task on the native executor with the text and a
 * StatusRefreshTask callback. Mode 0 uses BackgroundTask mode 3, which also receives the button;
 * every other mode uses BackgroundActionTask mode 8 without it.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.terminal.MainActivity;

public final class SendClickListener implements View.OnClickListener
{
  public final int mode;
  public final MainActivity activity;
  public final ScrollView scrollView;
  public final EditText input;
  public final Button sendButton;
  public final StatusRefreshTask callback;

  public SendClickListener(MainActivity activity, ScrollView scrollView, EditText input, Button sendButton, StatusRefreshTask callback, int mode)
  {
    this.mode = mode;
    this.activity = activity;
    this.scrollView = scrollView;
    this.input = input;
    this.sendButton = sendButton;
    this.callback = callback;
  }

  @Override
  public final void onClick(View v)
  {
    switch (mode) {
      case 0:
        {
          MainActivity activity = this.activity;
          ScrollView scrollView = this.scrollView;
          EditText input = this.input;
          View sendButton = this.sendButton;
          StatusRefreshTask callback = this.callback;
          activity.hideKeyboard(scrollView);
          // The text is not trimmed, so leading and trailing spaces are sent exactly as typed.
          String text = input.getText().toString();
          // Disabled before the task is queued; nothing in this class enables it again.
          sendButton.setEnabled(false);
          activity.nativeExecutor.execute(new com.dalrarix.wishware.BackgroundTask(activity, text, sendButton, callback, 3));
          return;
        }
      default:
        {
          MainActivity activity = this.activity;
          ScrollView scrollView = this.scrollView;
          EditText input = this.input;
          View sendButton = this.sendButton;
          StatusRefreshTask callback = this.callback;
          activity.hideKeyboard(scrollView);
          String text = input.getText().toString();
          sendButton.setEnabled(false);
          activity.nativeExecutor.execute(new BackgroundActionTask(activity, text, callback, 8));
          return;
        }
    }
  }
}
