/*
 * Performs one of eight UI actions on MainActivity, chosen by actionType and fed by a single text
 * argument. The actions are: showing a banner after a session refresh, copying a command to the
 * clipboard, merging a transcription result into the command input, announcing an update scope,
 * turning an event string into a notification, switching mode, reopening install permission
 * settings, and reporting a launch that could not be recorded. Other classes in this package, such
 * as DisplayUpdateTask and InstallPermissionTask, create instances and hand them to runOnUiThread
 * or store them as the banner action.
 */
package app.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.dalrarix.wishware.R;
import com.dalrarix.wishware.terminal.MainActivity;

public final class TerminalAction implements Runnable {
    public final MainActivity activity;
    public final String text;
    /**
     * Selects the branch in run: values 0 to 6 have their own cases, and any other value shows the
     * launch-handoff failure message.
     */
    public final int actionType;

    public TerminalAction(MainActivity activity, String text, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.actionType) {
            case 0:
                MainActivity activity = this.activity;
                final String errorBeingShown = this.text;

                activity.refreshSessionList();
                activity.showError(errorBeingShown);
                return;
            case 1:
                activity = this.activity;
                final String sshCmd = this.text;

                final ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

                // A missing clipboard service or an empty command produces the not-available
                // banner instead of copying an empty clip.
                if (clipboard != null && !sshCmd.isEmpty()) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Wishware SSH command", sshCmd));
                    activity.showError("SSH command copied");
                } else {
                    activity.showError("SSH command not available");
                }
                return;
            case 2:
                activity = this.activity;
                final String result = this.text;

                // Results are told apart by prefix: text starting with the failure marker is
                // treated as an error, and everything else as transcribed speech.
                if (result.startsWith("Transcription failed:")) {
                    activity.setMicState(3);
                    activity.showError(result);

                    if (!activity.inputMode) {
                        activity.focusCommandInput(40L);
                    }

                    // MainActivityAction 17 runs 900 ms later on micHandler, so the failure banner stays
                    // visible for at least that long before the follow-up step.
                    activity.micHandler.postDelayed(new MainActivityAction(activity, 17), 900L);
                } else {
                    activity.setMicState(0);

                    // Speech is trimmed, and a result that is blank after trimming leaves the
                    // input text untouched.
                    String spokenText = result.trim();

                    if (!spokenText.isEmpty()) {
                        String currentText = activity.commandInput.getText().toString();
                        // The initial capacity covers the current text, the speech and one
                        // possible separator.
                        StringBuilder newText = new StringBuilder(currentText.length() + spokenText.length() + 1);

                        newText.append(currentText);

                        // Add exactly one separating space when merging with existing text.
                        if (!currentText.isEmpty() &&
                            !Character.isWhitespace(currentText.charAt(currentText.length() - 1))) {
                            newText.append(' ');
                        }

                        // For example, current text "ls" plus speech "-la" gives "ls -la", and "ls
                        // " plus "-la" also gives "ls -la" with no doubled space.
                        newText.append(spokenText);

                        activity.commandInput.setText(newText.toString());

                        // Place the cursor at the end of the inserted text.
                        activity.commandInput.setSelection(
                                activity.commandInput.getText().length()
                        );
                    }

                    // inputMode is cleared before updateInputVisibility runs, and the branch below
                    // then reads inputMode as it stands after that call.
                    activity.inputMode = false;
                    activity.updateInputVisibility();

                    if (activity.inputMode) {
                        activity.commandInput.setText("");
                        activity.focusHiddenInput(40L);
                    } else {
                        activity.hiddenInput.setText("");
                        activity.focusCommandInput(40L);
                    }
                }

                return;
            case 3:
                activity = this.activity;
                final String updateScope = this.text;
                // Only the exact string "full" selects the Full Environment wording; any other
                // scope, including null, gets the App Builder wording.
                activity.showError(("full".equals(updateScope)
                        ? "Updating Full Environment" : "Updating App Builder")
                        + "; the previous working tools are retained until verification passes");
                return;
            case 4:
                activity = this.activity;
                // Event payload has the form "type:timestamp".
                final String rawEvent = this.text;
                // Events are handled only while the activity is paused; otherwise the whole case
                // returns without touching notifications or lastEventTime.
                if (!activity.paused) return;
                
                String eventType = "none";
                long eventTime = 0;

                // Parsing example: "waiting_for_input:5000" gives type waiting_for_input and time
                // 5000. A missing or non-numeric time leaves eventTime at 0, and text without a
                // colon becomes the whole type with time 0.
                if (rawEvent != null) {
                    int separator = rawEvent.indexOf(':');
                    if (separator >= 0) {
                        eventType = rawEvent.substring(0, separator);
                        try {
                            eventTime = Long.parseLong(rawEvent.substring(separator + 1));
                        } catch (NumberFormatException ignored) {}
                    } else {
                        eventType = rawEvent;
                    }
                }

                if ("waiting_for_input".equals(eventType)) {
                    // If notification 101 is already showing, drop this one instead of posting it.
                    boolean alreadyActive = false;
                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                        for (int i = 0; i < activeNotifications.length; i++) {
                            if (activeNotifications[i].getId() == 101) {
                                alreadyActive = true;
                                break;
                            }
                        }
                    }

                    // When notification 101 is showing, notification 100 is cancelled rather than
                    // posted. Otherwise a post is considered only for a positive time that differs
                    // from lastEventTime, so a repeated event with the same time does not post
                    // twice.
                    if (alreadyActive) {
                        NotificationManager dismissManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (dismissManager != null) {
                            dismissManager.cancel(100);
                        }
                    } else if (eventTime > 0 && eventTime != activity.lastEventTime) {
                        // Without POST_NOTIFICATIONS the event is left unconsumed,
                        // so it can still be posted once the permission is granted.
                        boolean postNotificationsGranted =
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                        || activity.checkSelfPermission(
                                        Manifest.permission.POST_NOTIFICATIONS)
                                        == PackageManager.PERMISSION_GRANTED;
                        if (postNotificationsGranted) {
                            if (activity.paused && postNotificationsGranted) {
                                NotificationManager postManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                if (postManager != null) {
                                    Intent openIntent = new Intent(activity, MainActivity.class);
                                    openIntent.setAction("com.dalrarix.wishware.OPEN_LOCAL_CODEX");
                                    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // Request code 100 with FLAG_UPDATE_CURRENT keeps one
                                    // PendingIntent and refreshes it. Android requires an explicit
                                    // mutability flag such as FLAG_IMMUTABLE for apps targeting
                                    // API 31 or later.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 100, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                                    String actionBody = "App Builder: Waiting for input";
                                    Notification.Builder builder =
                                            new Notification.Builder(activity, "wishware_terminal_action_needed_v3");
                                    builder.setSmallIcon(R.mipmap.ic_launcher)
                                           .setContentTitle("Wishware")
                                           .setContentText(actionBody)
                                           .setStyle(new Notification.BigTextStyle().bigText(actionBody))
                                           .setContentIntent(pendingIntent)
                                           .setCategory(Notification.CATEGORY_REMINDER)
                                           .setPriority(Notification.PRIORITY_HIGH)
                                           .setOnlyAlertOnce(true)
                                           .setAutoCancel(true);
                                    // Posting under id 100 replaces any earlier notification with
                                    // that id, and setOnlyAlertOnce keeps a replacement from
                                    // alerting again.
                                    postManager.notify(100, builder.build());
                                    Log.i("WishwareTerminal", "notification_posted id=100 title=Wishware");
                                }
                            }
                            // lastEventTime advances only when permission is granted, which is
                            // what keeps an unposted event eligible for a later run.
                            activity.lastEventTime = eventTime;
                        }
                    }
                } else {
                    // Any other event type resets lastEventTime to 0 and cancels notification 100,
                    // so the next waiting event with a positive time can post again.
                    activity.lastEventTime = 0;
                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.cancel(100);
                    }
                }
                return;
            case 5:
                MainActivity.switchMode(this.activity, this.text);
                return;
            case 6:
                activity = this.activity;
                final String sourcePackage = this.text;

                // InstallPermissionTask stores this case as bannerDismissAction, so a banner tap
                // reopens the permission settings for this package.
                activity.openInstallPermission(sourcePackage);
                return;
            default:
                activity = this.activity;
                final String message = this.text;
                // Reached with DisplayUpdateTask's launch error text when reportLaunched throws
                // IOException.
                activity.showError(message + " launch handoff could not be recorded");
                break;

        }
    }
}
