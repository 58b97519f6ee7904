/*
 * Click listener that captures a dialog, its title and message views and four buttons, and on any
 * click passes all of them to the activity's sign-in check, so the check can update that same
 * dialog in place.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;

public final class DialogButtonListener implements View.OnClickListener
{
  public final MainActivity activity;
  public final AlertDialog dialog;
  public final TextView titleView;
  public final TextView messageView;
  public final Button firstButton;
  public final Button secondButton;
  public final Button thirdButton;
  public final Button fourthButton;

  public DialogButtonListener(MainActivity activity, AlertDialog dialog, TextView titleView, TextView messageView, Button firstButton, Button secondButton, Button thirdButton, Button fourthButton)
  {
    this.activity = activity;
    this.dialog = dialog;
    this.titleView = titleView;
    this.messageView = messageView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.fourthButton = fourthButton;
  }

  @Override
  public final void onClick(View v)
  {
    // The clicked view is ignored, so every click makes the same call with the references captured
    // at construction.
    activity.startSignInCheck(dialog, titleView, messageView, firstButton, secondButton, thirdButton, fourthButton);
  }
}
