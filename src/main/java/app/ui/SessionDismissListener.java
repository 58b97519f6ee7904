/*
 * When the dialog is dismissed, by any means, asks the main activity to reset focus with false.
 */
package app.ui;

import android.content.DialogInterface;

import com.dalrarix.wishware.terminal.MainActivity;

public final class SessionDismissListener implements DialogInterface.OnDismissListener
{
  public final MainActivity activity;

  public SessionDismissListener(MainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    activity.resetFocus(false);
  }
}
