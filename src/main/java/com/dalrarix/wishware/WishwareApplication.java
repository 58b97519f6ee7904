/*
 * Process-wide setup and bookkeeping. onCreate builds the analytics EventQueue once, chains a
 * crash handler onto the previous default handler and seeds the chat schema version. It then
 * registers the package receiver and reconciles the stored self-update state with the installed
 * version. The lifecycle callbacks count started activities, which backs isActivityVisible. When
 * the first activity starts, an update check runs if the last one began at least a day ago.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import app.analytics.CrashReportHandler;
import app.analytics.EventQueue;
import app.analytics.ProfileSupplier;
import app.analytics.StartupMarkerTask;
import app.dispatch.ActionRunnable;
import app.dispatch.LocalStateStore;
import app.dispatch.WishwareHelpers;
import app.onboarding.OnboardingGate;
import app.update.UpdateManager;
import app.update.UpdateManifest;
import app.update.UpdateState;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class WishwareApplication extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Incremented in onActivityStarted and adjusted by ActivityCountDecrement in
	 * onActivityStopped; reset to 0 in onCreate.
	 */
	public static final AtomicInteger startedActivityCount = new AtomicInteger();
	public static boolean isActivityVisible() { return startedActivityCount.get() > 0; }
	@Override public final void onCreate() {
		super.onCreate();
		// Guards against building a second queue or wrapping the crash handler twice if the
		// instance already exists.
		if (EventQueue.instance == null) {
			Context appContext = getApplicationContext();
			File directory = new File(appContext.getNoBackupFilesDir(), "flooflytics");
			ProfileSupplier firstSupplier = new ProfileSupplier(appContext, 0);
			ProfileSupplier secondSupplier = new ProfileSupplier(appContext, 1);
			EventQueue queue = new EventQueue(directory, firstSupplier, secondSupplier);
			EventQueue.instance = queue;
			queue.scheduler.execute(new ActionRunnable(queue, directory, 13));
			Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			// The previous handler is passed in so CrashReportHandler can chain to it.
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(queue, previousHandler));
			queue.scheduler.execute(new StartupMarkerTask(queue, 0));
		}
		startedActivityCount.set(0);
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("wishware_chat", MODE_PRIVATE);
		// Writes version 1 only when the key is absent, so an existing value is never overwritten.
		if (!prefs.contains("schema_version")) prefs.edit().putInt("schema_version", 1).apply();
		OnboardingGate.syncActivityStates(this);
		registerActivityLifecycleCallbacks(this);
		// Package added and removed are implicit broadcasts, which a receiver declared only in the
		// manifest no longer gets from target 26 on.
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addDataScheme("package");
		registerReceiver(new WishwarePackageStateReceiver(), packageFilter);
		// loads UpdateManager before the update state is reconciled
		ExecutorService updateWorker = UpdateManager.worker;
		Context appContext = getApplicationContext();
		try {
			LocalStateStore store = UpdateManager.storage(appContext);
			store.prepare();
			UpdateState state = store.loadState();
			UpdateManifest manifest = state.manifest;
			// Without a manifest there is no pending update, and onCreate ends here.
			if (manifest == null) return;
			// The installed version has reached the manifest, so the update is finished. Pending
			// files are cleared, status 9 is saved with an "Updated to" message, and notification
			// 43001 is cancelled; that id is also the request code of the permission
			// PendingIntent.
			if (WishwareHelpers.getInstalledVersionCode(appContext) >= manifest.versionCode) {
				store.clearPendingFiles();
				store.saveState(new UpdateState(9, state.manifest, "Updated to ".concat(manifest.versionName), state.startedAt, "", "", 0L, -1, state.installedVersionCode));
				appContext.getSystemService(NotificationManager.class).cancel(43001);
				return;
			}
			int status = state.status;
			// Statuses 7 and 8 go on to the installer session check. Status 5 re-shows the ready
			// notification. Status 6 posts a permission notification that opens SettingsActivity.
			// Other statuses do nothing.
			if (status != 7 && status != 8) {
				if (status == 5) {
					WishwareHelpers.showUpdateReadyNotification(appContext, manifest.versionName);
					return;
				}
				if (status == 6) {
					String title = appContext.getString(R.string.update_permission_title);
					String detail = appContext.getString(R.string.update_permission_detail);
					Intent intent = new Intent(appContext, SettingsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("wishware_settings_update", true);
					WishwareHelpers.showUpdateNotification(appContext, title, detail,
							PendingIntent.getActivity(appContext, 43001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
				return;
			}
			// The session is gone but the APK is still on disk, so the state drops back to 5
			// (ready) with the progress field reset to -1, and the user is notified again.
			if (!UpdateManager.hasSession(appContext, state.sessionId) && store.pendingApkFile().isFile()) {
				store.saveState(new UpdateState(5, state.manifest, "Installer session ended; update is ready to retry", state.startedAt, state.title, state.detail, state.totalBytes, -1,
						state.installedVersionCode));
				WishwareHelpers.showUpdateReadyNotification(appContext, manifest.versionName);
			}
		} catch (IOException | RuntimeException e) {
			Log.w("Wishware", "UPDATE_RECONCILE_FAILED", e);
		}
	}
	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	@Override
	public final void onActivityStarted(Activity activity) {
		// Only the change from 0 to 1 started activities goes on; moving between activities does
		// not trigger a check.
		if (startedActivityCount.incrementAndGet() != 1) return;
		UpdateState state = UpdateManager.storage(activity).loadState();
		long now = System.currentTimeMillis();
		// Checks are skipped while status is 5 to 8, and otherwise need 86,400,000 ms since
		// startedAt. Example: a check started 10 hours ago blocks a new one.
		if (state.status != 5 && state.status != 6
				&& state.status != 7 && state.status != 8
				&& now - state.startedAt >= 24 * 60 * 60 * 1000L)
			UpdateManager.startCheck(activity.getApplicationContext(), now, false);
	}
	@Override
	public final void onActivityResumed(Activity activity) {}
	@Override
	public final void onActivityPaused(Activity activity) {}
	@Override
	public final void onActivityStopped(Activity activity) {
		startedActivityCount.updateAndGet(new ActivityCountDecrement());
	}
	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	@Override
	public final void onActivityDestroyed(Activity activity) {}
}
