package app.ui;

import android.content.DialogInterface;

import com.dalrarix.wishware.terminal.MainActivity;

/**
 * Runs on every dismissal of the dialog, whatever closed it, and resets focus with false.
 */
public final class SessionDismissListener implements DialogInterface.OnDismissListener
{
  public final MainActivity activity;

  public SessionDismissListener(MainActivity activityz)
  {
    activity = activityz;
  }

  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    MainActivity activity = this.activity;
    boolean active = MainActivity.isActive;
    activity.resetFocus(false);
  }
}
