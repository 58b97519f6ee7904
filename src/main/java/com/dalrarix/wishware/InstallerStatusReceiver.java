/*
 * Handles PackageInstaller status broadcasts for APK install jobs and drives the notifications
 * tied to them. onReceive matches each broadcast to a stored InstallJob by request id and session
 * id. It then either surfaces Android's confirmation screen, through a notification and a
 * WishwareActivity launch carrying the confirmation intent, or records a terminal state, resumes
 * WishwareActivity and publishes an observation event. Static helpers manage the unknown-sources
 * permission prompt on the same channel under a separate fixed notification ID. Job state lives in
 * ApkInstallStore and is written through ApkInstallStore.updateState.
 */
package com.dalrarix.wishware;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.EventQueue;
import app.assets.ApkInstallStore;
import app.assets.ApkInstallWorker;
import app.assets.InstallJob;
import app.assets.TextSanitizer;
import app.claw.EventPublisher;

public final class InstallerStatusReceiver extends BroadcastReceiver {

	/**
	 * Extras put on the WishwareActivity intent: the installer's confirmation intent, its request
	 * id and its session id; confirmationRequestId reads the request id back.
	 */
	static final String EXTRA_CONFIRMATION_INTENT =
		"com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT";
	static final String EXTRA_CONFIRMATION_REQUEST_ID =
		"com.dalrarix.wishware.extra.CONFIRM_INSTALL_REQUEST_ID";
	static final String EXTRA_CONFIRMATION_SESSION_ID =
		"com.dalrarix.wishware.extra.CONFIRM_INSTALL_SESSION_ID";
	/**
	 * Status property recording when the settings screen was first opened for a job; once it is
	 * set, presentUnknownSourcesPermission stops opening settings again.
	 */
	private static final String KEY_UNKNOWN_SOURCES_PRESENTED_AT =
		"wishwareUnknownSourcesPresentedAt";

	/**
	 * Fixed IDs give each kind of prompt at most one notification at a time, and a new post
	 * replaces the previous one of the same kind.
	 */
	static final int NOTIFICATION_ID_UNKNOWN_SOURCES = 100;
	static final int NOTIFICATION_ID_INSTALL_CONFIRMATION = 101;
	/**
	 * Android keys user channel settings by this ID, so a different ID creates a separate channel
	 * that has its own settings.
	 */
	private static final String CHANNEL_ID = "wishware_terminal_action_needed_v3";

	@Override public void onReceive(Context context, Intent intent) {
		// Ignores null intents and any action other than the worker's status action.
		if (intent == null
			|| !ApkInstallWorker.getStatusAction(context).equals(intent.getAction())) {
			return;
		}
		String requestId = intent.getStringExtra("request_id");
		// A missing session id reads as -1; the job check below drops broadcasts whose session id
		// differs from the stored job's, such as ones from an earlier session.
		int sessionId = intent.getIntExtra(
			PackageInstaller.EXTRA_SESSION_ID, -1);
		// A missing status counts as a plain failure.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
			PackageInstaller.STATUS_FAILURE);
		String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		ApkInstallStore store = new ApkInstallStore(context);
		try {
			InstallJob job = store.getJob(requestId);
			if (job == null || job.getSessionId() != sessionId) {
				return;
			}
			// Pending user action keeps the confirmation notification; every other status is
			// terminal, so the notification is cleared first.
			if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				openConfirmation(context, intent, store, job);
			} else {
				cancelInstallNotification(context);
				if (status == PackageInstaller.STATUS_SUCCESS) {
					Properties success = new Properties();
					success.setProperty("packageInstallerStatus",
						Integer.toString(status));
					success.setProperty("installerReportedSuccess", "true");
					// The state becomes installing before verification; finishSuccessfulInstall
					// adds the success event only when verifyInstalled returns true.
					ApkInstallStore.updateState(job,
						"installing",
						"Android reported success; verifying installed package",
						success);
					finishSuccessfulInstall(context, job);
					resumeWishware(context);
					publishInstallObservation(context, store, requestId);
					return;
				}
				// An aborted session may come from the install-permission flow; if the worker
				// reports that it handled the transition, the job is not marked cancelled or
				// failed here.
				if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
					ApkInstallWorker worker = new ApkInstallWorker(context,
						InstallerStatusReceiver.class);
					String permissionMessage = describeFailure(status, message);
					if (worker.handlePermissionTransition(job, sessionId,
						permissionMessage)) {
						resumeWishware(context);
						publishInstallObservation(context, store, requestId);
						return;
					}
				}
				Properties extras = new Properties();
				extras.setProperty("packageInstallerStatus", Integer.toString(status));
				// Aborted maps to cancelled and every other status here to failed; for example
				// STATUS_FAILURE_STORAGE with no message stores "failed" with "Not enough
				// storage".
				ApkInstallStore.updateState(job,
					PackageInstaller.STATUS_FAILURE_ABORTED == status
						? "cancelled"
						: "failed",
					describeFailure(status, message), extras);
				EventQueue.getInstance().trackEvent("install.failed",
					installerStatusName(status));
				resumeWishware(context);
				publishInstallObservation(context, store, requestId);
			}
		} catch (IOException | RuntimeException ignored) {
			// Status callbacks fail silently.
		}
	}

	private void openConfirmation(Context context, Intent source,
		ApkInstallStore store, InstallJob job) throws IOException {
		// On Android 13 and later the extra is read through IntentExtras.getExtraIntent; older
		// versions use the untyped getParcelableExtra.
		Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? (Intent) IntentExtras.getExtraIntent(source)
			: source.getParcelableExtra(Intent.EXTRA_INTENT);
		if (confirmation == null) {
			ApkInstallStore.updateState(job, "failed",
				"Package installer did not provide its confirmation screen", null);
			return;
		}
		// Read before updateState overwrites the state, so repeated pending-action broadcasts
		// refresh the notification, but the event is tracked and the activity launched only on the
		// first move into installer_open.
		boolean alreadyOpen = "installer_open".equals(job.getState());
		String message = job.wasPreviouslyInstalled()
			? "Waiting for Android app update approval"
			: "Waiting for Android app install approval";
		ApkInstallStore.updateState(job, "installer_open",
			message, null);
		// Posted before the launch attempt, so the prompt stays reachable if startActivity throws.
		postInstallNotification(context, confirmation, job);
		if (!alreadyOpen) {
			EventQueue.getInstance().trackEvent("install.confirmation.shown",
				job.wasPreviouslyInstalled() ? "update" : "new");
			Intent wishware = wishwareIntent(context);
			// Strips FLAG_ACTIVITY_NEW_TASK from the carried intent, so the flag is not set when
			// the intent is later started from the extra.
			confirmation.setFlags(confirmation.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
			wishware.putExtra(EXTRA_CONFIRMATION_INTENT, confirmation);
			wishware.putExtra(EXTRA_CONFIRMATION_REQUEST_ID, job.getRequestId());
			wishware.putExtra(EXTRA_CONFIRMATION_SESSION_ID, job.getSessionId());
			try {
				context.startActivity(wishware);
			} catch (RuntimeException ignored) {
				// The notification posted above remains available.
			}
		}
	}

	private void postInstallNotification(Context context, Intent confirmation,
		InstallJob job) {
		ensureNotificationChannel(context);
		Intent wishware = wishwareIntent(context);
		// Works on a copy so the flag change leaves the caller's intent untouched;
		// openConfirmation strips the same flag from the original itself.
		Intent confirmationExtra = new Intent(confirmation);
		confirmationExtra.setFlags(confirmationExtra.getFlags()
			& ~Intent.FLAG_ACTIVITY_NEW_TASK);
		wishware.putExtra(EXTRA_CONFIRMATION_INTENT, confirmationExtra);
		wishware.putExtra(EXTRA_CONFIRMATION_REQUEST_ID, job.getRequestId());
		wishware.putExtra(EXTRA_CONFIRMATION_SESSION_ID, job.getSessionId());
		// Request code derived from the request id keeps one pending intent per install.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
			job.getRequestId().hashCode() ^ 0x5F3759DF, wishware,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		boolean update = job.wasPreviouslyInstalled();
		String title = update ? "App update ready" : "App install ready";
		String body = update
			? "Tap to approve Android's app update confirmation."
			: "Tap to approve Android's app install confirmation.";
		// Ongoing and not auto-cancelled, so it stays until cancelInstallNotification runs on a
		// terminal status; only-alert-once keeps re-posts under the same ID silent.
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
			.setSmallIcon(R.mipmap.wishware_notification)
			.setContentTitle(title)
			.setContentText(body)
			.setStyle(new Notification.BigTextStyle().bigText(body))
			.setContentIntent(pendingIntent)
			.setAutoCancel(false)
			.setOngoing(true)
			.setCategory(Notification.CATEGORY_REMINDER)
			.setPriority(Notification.PRIORITY_HIGH)
			.setOnlyAlertOnce(true)
			.build();
		NotificationManager manager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(NOTIFICATION_ID_INSTALL_CONFIRMATION, notification);
		}
	}

	private static void cancelInstallNotification(Context context) {
		NotificationManager manager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID_INSTALL_CONFIRMATION);
		}
	}

	/**
	 * Returns null for a null intent or for one without the extra.
	 */
	public static String confirmationRequestId(Intent intent) {
		return intent == null ? null
			: intent.getStringExtra(EXTRA_CONFIRMATION_REQUEST_ID);
	}

	private static void finishSuccessfulInstall(Context context, InstallJob job)
		throws IOException {
		ApkInstallWorker worker = new ApkInstallWorker(context,
			InstallerStatusReceiver.class);
		// The verification result only decides whether the success event is tracked; onReceive
		// still resumes and publishes when the check fails.
		if (worker.verifyInstalled(job, new WishwareRuntime(0))) {
			EventQueue.getInstance().trackEvent("install.succeeded",
				job.getPackageName());
		}
	}

	public static void reconcileUnknownSourcesPermission(Context context,
		ApkInstallStore store) throws IOException {
		// When the next job is waiting on permission, the prompt is shown again without opening
		// settings; otherwise any leftover permission notification is removed.
		InstallJob job = store.findNextJob(true, false);
		if (job != null
			&& "permission_required".equals(job.getState())) {
			presentUnknownSourcesPermission(context, store, job.getRequestId(),
				false);
		} else {
			cancelUnknownSourcesNotification(context);
		}
	}

	public static void presentUnknownSourcesPermission(Context context,
		ApkInstallStore store, String requestId, boolean publishObservation)
		throws IOException {
		InstallJob job = store.getJob(requestId);
		if (job == null) {
			return;
		}
		// Read before any update below, so the presented-at check and the fallback message come
		// from the job as loaded.
		Properties state = job.statusProperties;
		if (!"permission_required".equals(job.getState())) {
			return;
		}
		// markSeen is keyed per request id, and the event is tracked only when it returns true for
		// that key.
		if (EventQueue.getInstance().markSeen(
			"install.permission.required:" + requestId)) {
			EventQueue.getInstance().trackEvent("install.permission.required",
				"unknown_sources");
		}
		ensureNotificationChannel(context);
		Intent settings = unknownSourcesIntent(context);
		// Uses a different XOR constant from the confirmation notification, so the two pending
		// intents for one request id get different request codes; FLAG_UPDATE_CURRENT refreshes an
		// existing one in place.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
			requestId.hashCode() ^ 0x4F1BBCDC, settings,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
			.setSmallIcon(R.mipmap.wishware_notification)
			.setContentTitle("Allow Wishware to install apps")
			.setContentText("Tap to let Wishware present the app that is ready.")
			.setStyle(new Notification.BigTextStyle().bigText(
				"Android needs this one-time permission before Wishware can present the app that is ready."))
			.setContentIntent(pendingIntent)
			.setAutoCancel(false)
			.setOngoing(true)
			.setCategory(Notification.CATEGORY_REMINDER)
			.setPriority(Notification.PRIORITY_HIGH)
			.setOnlyAlertOnce(true)
			.build();
		NotificationManager manager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Not re-posted while it is already showing, so an active prompt is left as it is.
		if (manager != null && !hasActiveNotification(manager,
			NOTIFICATION_ID_UNKNOWN_SOURCES)) {
			manager.notify(NOTIFICATION_ID_UNKNOWN_SOURCES, notification);
		}
		// Settings opens automatically at most once per job, because the timestamp written here
		// makes this check false on later calls; the state and message stay the same and only the
		// property is added.
		if (publishObservation && state.getProperty(
			KEY_UNKNOWN_SOURCES_PRESENTED_AT, "").isEmpty()) {
			Properties extras = new Properties();
			extras.setProperty(KEY_UNKNOWN_SOURCES_PRESENTED_AT,
				Long.toString(System.currentTimeMillis()));
			ApkInstallStore.updateState(job,
				job.getState(),
				state.getProperty("message",
					"Allow this app to install apps to continue"), extras);
			EventQueue.getInstance().trackEvent("permission.requested",
				"install_unknown_sources");
			try {
				context.startActivity(settings);
			} catch (RuntimeException ignored) {
				// The notification posted above remains available.
			}
		}
	}

	private static Intent unknownSourcesIntent(Context context) {
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
			Uri.parse("package:" + context.getPackageName()));
		// NEW_TASK is required because the caller may start this from a receiver context rather
		// than an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static boolean hasActiveNotification(NotificationManager manager,
		int notificationId) {
		// Any failure while querying counts as no active notification, so the caller posts it
		// again.
		try {
			StatusBarNotification[] active = manager.getActiveNotifications();
			for (StatusBarNotification notification : active) {
				if (notification.getId() == notificationId) {
					return true;
				}
			}
			return false;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private static void ensureNotificationChannel(Context context) {
		NotificationManager manager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		// Creating a channel that already exists leaves the user's importance setting in place, so
		// repeating this before every post changes no user choice.
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
			"Wishware: action needed",
			NotificationManager.IMPORTANCE_HIGH);
		channel.setDescription("Android app-install and update confirmations");
		channel.setShowBadge(true);
		manager.createNotificationChannel(channel);
	}

	private static void cancelUnknownSourcesNotification(Context context) {
		NotificationManager manager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID_UNKNOWN_SOURCES);
		}
	}

	private static void resumeWishware(Context context) {
		try {
			context.startActivity(wishwareIntent(context));
		} catch (RuntimeException ignored) {
			// Resuming is best effort.
		}
	}

	private static Intent wishwareIntent(Context context) {
		Intent intent = new Intent(context, WishwareActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing WishwareActivity in the task has the
		// activities above it cleared and receives onNewIntent; NEW_TASK allows the start from a
		// non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private static String describeFailure(int status, String message) {
		String readable;
		switch (status) {
		case PackageInstaller.STATUS_FAILURE_BLOCKED:
			readable = "Installation blocked";
			break;
		case PackageInstaller.STATUS_FAILURE_ABORTED:
			readable = "Installation cancelled";
			break;
		case PackageInstaller.STATUS_FAILURE_INVALID:
			readable = "APK is invalid";
			break;
		case PackageInstaller.STATUS_FAILURE_CONFLICT:
			readable = "Installation conflict";
			break;
		case PackageInstaller.STATUS_FAILURE_STORAGE:
			readable = "Not enough storage";
			break;
		case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
			readable = "APK is incompatible";
			break;
		default:
			readable = "Installation failed";
			break;
		}
		// A null or blank message returns only the readable text, for example
		// STATUS_FAILURE_BLOCKED with "  " gives "Installation blocked"; otherwise the message,
		// passed through TextSanitizer with newline and carriage-return arguments, follows after
		// ": ".
		if (message == null || message.trim().isEmpty()) {
			return readable;
		}
		return readable + ": " + TextSanitizer.sanitizeText(message, '\n', ' ',
			'\r', ' ');
	}

	private static String installerStatusName(int status) {
		switch (status) {
		case PackageInstaller.STATUS_FAILURE_BLOCKED: return "failure_blocked";
		case PackageInstaller.STATUS_FAILURE_ABORTED: return "failure_aborted";
		case PackageInstaller.STATUS_FAILURE_INVALID: return "failure_invalid";
		case PackageInstaller.STATUS_FAILURE_CONFLICT: return "failure_conflict";
		case PackageInstaller.STATUS_FAILURE_STORAGE: return "failure_storage";
		case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
			return "failure_incompatible";
		case PackageInstaller.STATUS_FAILURE: return "failure";
		// Unlisted codes keep their number, so for example 42 becomes "status_42".
		default: return "status_" + status;
		}
	}

	public static void publishInstallObservation(Context context,
		ApkInstallStore store, String requestId) throws IOException {
		// Reloads the job so the payload carries its latest state after the updates made by the
		// caller; an unknown request id publishes nothing.
		InstallJob job = store.getJob(requestId);
		if (job == null) {
			return;
		}
		try {
			JSONObject payload = new JSONObject();
			payload.put("install_request_id", job.getRequestId());
			payload.put("state", job.getState());
			EventPublisher.publishToService(context, "wishware.blackwall.observed",
				"install:" + job.getRequestId(), payload);
		} catch (JSONException e) {
			// JSON errors surface as an IOException, which onReceive's catch then swallows.
			throw new IOException("WISHWARE_INSTALL_EVENT_INVALID", e);
		}
	}

}
