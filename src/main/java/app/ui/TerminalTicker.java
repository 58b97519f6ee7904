/*
 * Self-rescheduling Runnable with three polling loops selected by mode. Mode 0 requests the
 * session list and reposts itself on resumeHandler every 900 ms, with no stop condition in this
 * class. Mode 1 polls provisioning status every second while onboarding is true: a ready state
 * saves the completion file and queues a start, a running state starts the profile install once
 * and shows progress, and any other state shows a setup choice dialog. The default mode samples
 * recorder amplitude every 80 ms while recording and feeds a smoothed level to the meter.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.terminal.MainActivity;

import java.util.Properties;

public final class TerminalTicker implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public TerminalTicker(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;

                activity.requestSessionList();

                // Because this instance reposts itself, stopping the loop requires removing it
                // from resumeHandler.
                activity.resumeHandler.postDelayed(this, 900L);
                return;
            case 1:
                activity = this.activity;
                Handler handler = activity.onboardingHandler;
                // Once the activity is finishing or destroyed, no status is read, but the loop
                // still reposts for as long as onboarding stays true.
                if (activity.onboarding && !activity.isFinishing() && !activity.isDestroyed()) {
                    Properties state = activity.readProvisioningStatus();
                    // Missing keys default to an empty state, which falls into the choice-dialog
                    // branch, and to the app-builder profile.
                    String phase = state.getProperty("state", "");
                    String profile = state.getProperty("profile", "app-builder");
                    if ("ready".equals(phase)) {
                        // If the completion file cannot be written, onboarding stays true, and the
                        // next tick retries the whole ready step and shows the error again.
                        if (!MainActivity.writeFileAtomically(
                                activity.onboardingCompleteFile,
                                "schema=1\nprofile="
                                        + MainActivity.normalizeProfile(profile) + "\n")) {
                            activity.showError("Profile is ready, but Wishware could not save onboarding state");
                        } else {
                            activity.onboarding = false;
                            // Clearing every callback and message on the onboarding handler drops
                            // any queued tick; with onboarding now false, the repost check at the
                            // end is skipped as well.
                            handler.removeCallbacksAndMessages(null);
                            if (activity.onboardingRequiredFile != null
                                    && activity.onboardingRequiredFile.exists()
                                    && !activity.onboardingRequiredFile.delete()) {
                                // A failed marker deletion is only logged, because onboarding has
                                // already been saved as complete.
                                Log.w("WishwareTerminal", "Could not remove completed onboarding marker");
                            }
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }
                            activity.progressDialogState = "";
                            // The notification permission is requested only on API 33 and above,
                            // where it is a runtime permission, and only when it is not already
                            // granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                activity.requestPermissions(
                                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                                        42);
                            }
                            // normalizeProfile is applied again, so the ready message matches the
                            // profile name written to the completion file.
                            boolean fullReady = "full".equals(
                                    MainActivity.normalizeProfile(profile));
                            activity.showError((fullReady
                                    ? "Full Environment"
                                    : "App Builder")
                                    + " is ready");
                            activity.terminalMode = "codex";
                            activity.saveActiveMode(activity.terminalMode);
                            activity.codexStartPending = true;
                            // codexStartPending is set before MainActivityAction 16 is queued on the
                            // native executor, so the pending state is already visible when that
                            // task starts.
                            activity.nativeExecutor.execute(new MainActivityAction(activity, 16));
                        }
                    } else if ("running".equals(phase)) {
                        // profileStarting stops repeated running ticks from starting the install
                        // more than once; any state that is neither running nor ready clears it,
                        // so a later run can start again.
                        if (!activity.profileStarting) {
                            activity.profileStarting = true;
                            LocalRuntimeService.startProfileInstall(
                                    activity,
                                    MainActivity.normalizeProfile(profile));
                        }
                        activity.showInstallProgress(state);
                    } else {
                        activity.profileStarting = false;
                        final String stateName = state.getProperty("state", "");
                        final String message = state.getProperty("message", "");
                        // The key joins state and message, for example "choice:failed:disk full".
                        // The dialog is rebuilt only when none is showing or this key differs from
                        // the stored one, so the one-second tick does not recreate an identical
                        // dialog.
                        final String choice = "choice:" + stateName + ":" + message;
                        if (activity.progressDialog == null
                                || !activity.progressDialog.isShowing()
                                || !choice.equals(activity.progressDialogState)) {
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }
                            activity.progressDialogState = "";
                            final StringBuilder choiceBody = new StringBuilder();
                            choiceBody.append("Choose how to start Wishware.\n\n");
                            choiceBody.append("App Builder")
                                    .append("\n")
                                    .append("The quickest path to local Codex and a real Android/JDK build environment. Allow about 4 GB of free storage.")
                                    .append("\n\n");
                            choiceBody.append("Full Environment")
                                    .append("\n")
                                    .append("Adds the complete Debian/npm/Gradle/Claude stack. Allow about 7 GB of free storage and more setup time.")
                                    .append("\n\n")
                                    .append("Both use real local tools and public upstream repositories. You can add Full later without losing projects, sessions, caches, or credentials.");
                            // The previous failure reason is appended only for a failed state with
                            // a non-empty message.
                            if ("failed".equals(stateName) && !message.isEmpty()) {
                                choiceBody.append("\n\nPrevious attempt: ").append(message);
                            }
                            // The dialog is not cancelable, so back and outside taps leave it
                            // open; its two buttons are handled by ModeDialogListener with indices
                            // 0 and 1.
                            AlertDialog choiceDialog = new AlertDialog.Builder(activity)
                                    .setTitle("Set up Wishware")
                                    .setMessage(choiceBody.toString())
                                    .setPositiveButton("App Builder",
                                            new ModeDialogListener(activity, 0))
                                    .setNeutralButton("Full Environment",
                                            new ModeDialogListener(activity, 1))
                                    .setCancelable(false)
                                    .create();
                            // Storing the dialog and its key lets the next tick recognise the
                            // current dialog and leave it alone.
                            activity.progressDialog = choiceDialog;
                            activity.progressDialogState = choice;
                            choiceDialog.show();
                        }
                    }
                }
                // The repost check runs after the body, so a successful ready tick, which has set
                // onboarding to false, ends the loop.
                if (activity.onboarding) {
                    handler.postDelayed(this, 1000L);
                }
                return;
            default:
                activity = this.activity;

                if (activity.recording && activity.mediaRecorder != null) {
                    int amplitude = 0;
                    try {
                        // MediaRecorder.getMaxAmplitude throws IllegalStateException when called
                        // in the wrong recorder state; any runtime exception counts as silence for
                        // this tick.
                        amplitude = activity.mediaRecorder.getMaxAmplitude();
                    } catch (RuntimeException ignored) {
                    }
                    // Amplitude is scaled to 0..1 by the 16-bit maximum 32767; for example, 16384
                    // gives about 0.5, and anything above the maximum is capped at 1.
                    float normalized = Math.min(1f, amplitude / 32767f);
                    // Exponential smoothing keeps 62 percent of the old level: from 0.5 with a new
                    // sample of 1.0, the level becomes 0.5*0.62 + 0.38 = 0.69.
                    activity.micLevel = activity.micLevel * 0.62f + normalized * 0.38f;
                    if (activity.levelMeter != null) activity.levelMeter.pushLevel(activity.micLevel);
                    // The tick reposts only while recording continues; the else branch resets the
                    // meter to 0 once and lets the loop end.
                    activity.micHandler.postDelayed(this, 80L);
                } else {
                    activity.micLevel = 0f;
                    if (activity.levelMeter != null) activity.levelMeter.pushLevel(0f);
                }
                return;
        }
    }
}
