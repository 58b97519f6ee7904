/*
 * Handles PackageInstaller status broadcasts for install jobs held in ApkInstallStore. onReceive
 * matches each broadcast to a job by request id and session id, then branches: a pending user
 * action posts an ongoing high-priority notification that carries the system confirmation intent,
 * success records an installing state and hands off to verification, and any other status records
 * a cancelled or failed state with a readable message. The confirmation notification stays up
 * until a later non-pending status for a matched job cancels it. The job state strings written
 * through ApkInstallStore are the shared record between this receiver and the rest of the install
 * flow.
 */
package com.dalrarix.wishware.terminal;

import app.assets.ApkInstallStore;
import app.assets.ApkInstallWorker;
import app.assets.InstallJob;
import app.assets.TextSanitizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.dalrarix.wishware.IntentExtras;
import com.dalrarix.wishware.R;
import com.dalrarix.wishware.WishwareRuntime;

import java.io.IOException;
import java.util.Properties;

public final class ApkInstallStatusReceiver extends BroadcastReceiver {
    /**
     * Maps a PackageInstaller failure code to a short label and appends the installer's message
     * after a colon, passed through TextSanitizer, when the message has visible text. Example:
     * STATUS_FAILURE_STORAGE with a blank message gives "Not enough storage", and an unlisted code
     * gives "Installation failed".
     */
    public static String describeStatus(int status, String message) {
        final String label;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                label = "Installation cancelled";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                label = "Installation blocked";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                label = "Installation conflict";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                label = "APK is incompatible";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                label = "APK is invalid";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                label = "Not enough storage";
                break;
            default:
                label = "Installation failed";
                break;
        }
        if (message == null || message.trim().isEmpty()) {
            return label;
        }
        return label + ": " + TextSanitizer.sanitizeText(message, '\n', ' ', '\r', ' ');
    }

    /**
     * Verification through ApkInstallWorker runs first, and its IOException propagates to the
     * caller. MainActivity is started only afterwards, and only when the job asked for a launch.
     */
    public static void reportAndOpen(Context context, InstallJob job) throws IOException {
        final ApkInstallWorker worker = new ApkInstallWorker(context, ApkInstallStatusReceiver.class);
        worker.verifyInstalled(job, new WishwareRuntime(2));
        if (!job.isLaunchRequested()) {
            return;
        }
        // Only Wishware itself is opened, not the newly installed package.
        try {
            final Intent launch = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // receiver. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
            // stacking another one.
            launch.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launch);
        } catch (RuntimeException ignored) {
            // Opening the launcher is best-effort.
        }
    }

    /**
     * Called for STATUS_PENDING_USER_ACTION. The installer's confirmation intent is read from the
     * status broadcast and the job moves to installer_open. A notification is then posted that
     * carries the intent in two forms. When MainActivity is active and the job was not already
     * waiting, the confirmation is also pushed straight into it.
     */
    public static void showConfirmationNotification(
            Context context, Intent statusIntent, InstallJob job) throws IOException {
        // From Android 13 the extra is read through IntentExtras; earlier releases use the older
        // getParcelableExtra overload.
        final Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? (Intent) IntentExtras.getExtraIntent(statusIntent)
                : statusIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a confirmation intent the user has nothing to approve, so the job is marked
        // failed and no notification is posted.
        if (confirmation == null) {
            ApkInstallStore.updateState(
                    job, "failed", "Package installer did not provide its confirmation screen", null);
            return;
        }
        // Captured before updateState overwrites the state; this value stops a repeated pending
        // broadcast from pushing the confirmation into MainActivity a second time.
        final boolean alreadyWaiting = "installer_open".equals(job.getState());
        ApkInstallStore.updateState(
                job,
                "installer_open",
                job.wasPreviouslyInstalled()
                        ? "Waiting for Android app update approval"
                        : "Waiting for Android app install approval",
                null);

        // The confirmation is started from a notification PendingIntent, outside any activity, so
        // it needs its own task.
        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            final NotificationChannel channel = new NotificationChannel(
                    "wishware_terminal_action_needed_v3",
                    "Wishware: action needed",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(
                    "Alerts only when App Builder needs input or Android needs app-install confirmation");
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }

        final String requestId = job.getRequestId();
        final int sessionId = job.getSessionId();
        // Wraps the confirmation itself and is keyed by the request id's hash. FLAG_UPDATE_CURRENT
        // refreshes an earlier PendingIntent for the same request instead of adding another.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                requestId.hashCode(),
                confirmation,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A second copy without NEW_TASK, for launching from inside MainActivity's own task.
        final Intent appOpenConfirmation = new Intent(confirmation);
        appOpenConfirmation.setFlags(appOpenConfirmation.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent appOpenIntent = buildMainIntent(
                context, appOpenConfirmation, requestId, sessionId);
        // The XOR gives this PendingIntent a request code that differs from contentIntent's.
        final PendingIntent appOpenFallback = PendingIntent.getActivity(
                context,
                requestId.hashCode() ^ 0x5f3759df,
                appOpenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tapping the notification opens Wishware; the confirmation itself
        // travels in the notification extras.
        final Bundle extras = new Bundle();
        extras.putParcelable(
                "com.dalrarix.wishware.extra.CONFIRM_INSTALL_PENDING_INTENT",
                contentIntent);
        extras.putParcelable(
                "com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT",
                appOpenConfirmation);
        extras.putString(
                "com.dalrarix.wishware.extra.INSTALL_NOTIFICATION_FORMAT",
                "4");
        extras.putString("com.dalrarix.wishware.extra.CONFIRM_INSTALL_REQUEST_ID", requestId);
        extras.putInt("com.dalrarix.wishware.extra.CONFIRM_INSTALL_SESSION_ID", sessionId);

        final boolean update = job.wasPreviouslyInstalled();
        final String appName = update ? "App update ready" : "App install ready";
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo sourceApplication = null;
        // For an update with a known package name, the label is taken from the copy that is
        // already installed.
        if (update && !job.getPackageName().isEmpty()) {
            try {
                sourceApplication = packageManager.getApplicationInfo(job.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Falls back to the staged APK below.
            }
        }
        if (sourceApplication == null) {
            // getPackageArchiveInfo parses the staged payload file; it returns null when the file
            // cannot be parsed, which leaves the label empty.
            final PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                    job.payload.getAbsolutePath(), 0);
            sourceApplication = packageInfo == null ? null : packageInfo.applicationInfo;
            if (sourceApplication != null) {
                // Lets the package manager load the label from the staged APK.
                sourceApplication.sourceDir = job.payload.getAbsolutePath();
                sourceApplication.publicSourceDir = job.payload.getAbsolutePath();
            }
        }
        String applicationLabel = "";
        if (sourceApplication != null) {
            final CharSequence label = packageManager.getApplicationLabel(sourceApplication);
            if (label != null) {
                // Line breaks become spaces and the ends are trimmed, so the label fits inside one
                // sentence.
                applicationLabel = label.toString()
                        .replace('\n', ' ')
                        .replace('\r', ' ')
                        .trim();
            }
        }
        // Picks one of four texts: with or without a label, update or install. Example: an update
        // whose label is Notes gives "Tap to approve the Android update for Notes."
        final String summary = applicationLabel.isEmpty()
                ? update
                        ? "Tap to approve Android's app update confirmation."
                        : "Tap to approve Android's app install confirmation."
                : update
                        ? "Tap to approve the Android update for " + applicationLabel + "."
                        : "Tap to approve installing " + applicationLabel + ".";
        // The notification is ongoing and not auto-cancelled, so it stays until onReceive cancels
        // id 101 on a final status. Only-alert-once keeps reposts under the same id quiet.
        final Notification notification = new Notification.Builder(
                context, "wishware_terminal_action_needed_v3")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Wishware")
                .setContentText("App Builder: " + appName)
                .setStyle(new Notification.BigTextStyle().bigText(summary))
                .setContentIntent(appOpenFallback)
                .addExtras(extras)
                .setAutoCancel(false)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .build();
        if (manager != null) {
            // Notification 100 is cleared before the confirmation is posted under 101, the id that
            // onReceive cancels later.
            manager.cancel(100);
            manager.notify(
                    101,
                    notification);
        }
        // Only an active launcher is brought forward directly; otherwise the
        // confirmation waits for the notification tap.
        if (!alreadyWaiting && MainActivity.isActive) {
            // Passes the original confirmation; buildMainIntent strips NEW_TASK from its own
            // embedded copy.
            context.startActivity(buildMainIntent(
                    context, confirmation, job.getRequestId(), job.getSessionId()));
        }
    }

    /**
     * Wraps the confirmation as an extra on a MainActivity intent, together with the request and
     * session ids. The embedded copy loses NEW_TASK, while the outer intent keeps it because it is
     * started from outside an activity.
     */
    public static Intent buildMainIntent(
            Context context, Intent installConfirmation, String requestId, int sessionId) {
        final Intent main = new Intent(context, MainActivity.class);
        main.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final Intent foregroundConfirmation = new Intent(installConfirmation);
        foregroundConfirmation.setFlags(
                foregroundConfirmation.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        main.putExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT", foregroundConfirmation);
        main.putExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_REQUEST_ID", requestId);
        main.putExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_SESSION_ID", sessionId);
        return main;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only broadcasts carrying the worker's status action are handled; anything else,
        // including a null intent, is ignored.
        if (intent == null || !ApkInstallWorker.getStatusAction(context).equals(intent.getAction())) {
            return;
        }
        final String requestId = intent.getStringExtra("request_id");
        final int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // A missing status counts as a failure.
        final int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        final String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        final ApkInstallStore store = new ApkInstallStore(context);
        try {
            final InstallJob job = store.getJob(requestId);
            // A broadcast whose request id has no job, or whose session id differs from the job's,
            // is dropped without touching any state.
            if (job == null || job.getSessionId() != sessionId) {
                return;
            }
            // This branch returns before the cancel below, so the confirmation notification stays
            // up while the user decides.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                showConfirmationNotification(context, intent, job);
                return;
            }
            final NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(101);
            }
            if (status == PackageInstaller.STATUS_SUCCESS) {
                final Properties statusProperties = new Properties();
                statusProperties.setProperty(
                        "packageInstallerStatus", Integer.toString(status));
                statusProperties.setProperty("installerReportedSuccess", "true");
                ApkInstallStore.updateState(
                        job,
                        "installing",
                        "Android reported success; verifying installed package",
                        statusProperties);
                // An IOException from verification lands in the catch below and leaves the job in
                // the installing state just written.
                reportAndOpen(context, job);
            } else {
                final Properties statusProperties = new Properties();
                statusProperties.setProperty(
                        "packageInstallerStatus", Integer.toString(status));
                // Because of the short-circuit, only ABORTED reaches the worker.
                // handlePermissionTransition receives the same message that describeStatus would
                // otherwise record.
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED
                        && new ApkInstallWorker(context, ApkInstallStatusReceiver.class)
                        .handlePermissionTransition(
                                job, sessionId, describeStatus(status, message))) {
                    // Handled by the worker; not reported as cancelled.
                    return;
                }
                final String state = status == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? "cancelled"
                        : "failed";
                ApkInstallStore.updateState(
                        job, state, describeStatus(status, message), statusProperties);
            }
        } catch (IOException | RuntimeException ignored) {
            // Errors are dropped silently.
        }
    }
}
