/*
 * A single Runnable whose mode selects one of many follow-up steps on the main activity. It runs
 * on whatever thread the caller chooses, such as the activity's native executor, and branches that
 * touch views need the main thread. Most branches refresh native state and the session list in
 * some order, show an error text, change view visibility or raise the soft keyboard. The rest
 * forward to static MainActivity helpers.
 */
package app.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalrarix.wishware.terminal.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivityAction implements Runnable
{
  public final int mode;
  public final MainActivity activity;

  public MainActivityAction(MainActivity activity, int mode)
  {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    switch (mode) {
      case 0: {
        MainActivity activity = this.activity;
        // Reads the host name on the current thread, then passes it to TerminalAction mode 1
        // through runOnUiThread, which runs that action on the main thread.
        String initialUrl = activity.remoteAccess.refreshStatus().hostName;
        activity.runOnUiThread(new TerminalAction(activity, initialUrl, 1));
        return;
      }
      case 1:
        MainActivity.resetActiveSession(activity);
        return;
      case 2:
        MainActivity.stopRemoteTmux(activity);
        return;
      case 3: {
        MainActivity activity = this.activity;
        // Unlike modes 11 and 13, this branch also reports "session reset" through the error
        // display once both refreshes are done.
        activity.refreshNativeState();
        activity.refreshSessionList();
        activity.showError("session reset");
        return;
      }
      case 4:
        MainActivity.refreshSessions(activity);
        return;
      case 5: {
        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        return;
      }
      case 6: {
        // Modes 6 and 17 both set the microphone state to 0.
        activity.setMicState(0);
        return;
      }
      case 7: {
        MainActivity activity = this.activity;
        // Refreshes the list before native state, the reverse of modes 11 and 13, and then
        // schedules the onboarding task.
        activity.refreshSessionList();
        activity.refreshNativeState();
        activity.scheduleOnboardingTask();
        return;
      }
      case 8:
        MainActivity.checkDurableSession(activity);
        return;
      case 9: {
        MainActivity activity = this.activity;
        // The flag is captured before the try so the finally clears it even when either install
        // step throws.
        AtomicBoolean sessionBusy = activity.sessionListQueued;
        try {
          // Resumes any pending APK install first and then launches the pending job; each step
          // gets its own AppInstallCallback, with mode 0 and mode 1.
          activity.apkInstallReceiver.resumePendingInstall(new AppInstallCallback(activity, 0), false, true);
          activity.activityHelper.launchPendingJob(new AppInstallCallback(activity, 1));
        } finally {
          sessionBusy.set(false);
        }
        return;
      }
      case 10: {
        MainActivity activity = this.activity;
        EditText field = activity.commandInput;
        // When the service is unavailable, the keyboard request is skipped.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        if (imm == null) return;
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        return;
      }
      case 11: {
        MainActivity activity = this.activity;
        activity.refreshNativeState();
        activity.refreshSessionList();
        return;
      }
      case 12:
        MainActivity.refreshNotifications(activity);
        return;
      case 13: {
        MainActivity activity = this.activity;
        activity.refreshNativeState();
        activity.refreshSessionList();
        return;
      }
      case 14: {
        activity.errorBanner.setVisibility(View.GONE);
        return;
      }
      case 15: {
        MainActivity activity = this.activity;
        EditText field = activity.hiddenInput;
        // Same as mode 10, but it targets the hidden input field; a null InputMethodManager skips
        // the request.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        if (imm == null) {
          return;
        }
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        return;
      }
      case 16:
        MainActivity.enterCodexMode(activity);
        return;
      case 17: {
        activity.setMicState(0);
        return;
      }
      case 18: {
        MainActivity activity = this.activity;
        // Visibility is recomputed only while input mode is on; otherwise nothing changes.
        if (activity.inputMode) {
          activity.updateInputVisibility();
        }
        return;
      }
      case 19: {
        activity.handleDeferredAction();
        return;
      }
      case 20: {
        MainActivity activity = this.activity;
        // Modes 20 and 24 clear sessionRefreshPending before refreshing the list. Mode 24 also
        // refreshes native state first and enables the session items again.
        activity.sessionRefreshPending = false;
        activity.refreshSessionList();
        activity.refreshNativeState();
        return;
      }
      case 21:
        MainActivity.loadSessionConfig(activity);
        return;
      case 22:
        MainActivity.startCodexSession(activity);
        return;
      case 23: {
        activity.showError("Session input queue is full; text was not sent");
        return;
      }
      case 24: {
        MainActivity activity = this.activity;
        activity.refreshNativeState();
        activity.sessionRefreshPending = false;
        activity.setSessionItemsEnabled(true);
        activity.refreshSessionList();
        return;
      }
      case 25:
        MainActivity.switchToRawMode(activity);
        return;
      // Every mode above 25 lands here and hides the session drawer.
      default:
        activity.sessionDrawer.setVisibility(View.GONE);
        return;
    }
  }
}
