/*
 * Runs the local toolchain as a silent foreground service and drives profile installs through it.
 * Callers use the static starters, which set runtimeRequested and send start or provision intents;
 * onStartCommand promotes the service to the foreground, arms an idle timer, and either queues a
 * runtime start or hands the profile install to the single-thread executor. All shared state is
 * guarded by stateLock; a new generation number is assigned to each install. Teardown paths (stop,
 * timeout, destroy) hand the recorded process and pid file to a cleanup thread at most once per
 * generation. Profile outcome is persisted through CoreAssetInstaller status writes.
 */
package com.dalrarix.wishware.terminal;

import app.analytics.EventTask;
import app.assets.ApkInstallWorker;
import app.assets.ClawBridge;
import app.assets.CoreAssetInstaller;
import app.assets.TextSanitizer;
import app.ui.ForegroundBehaviorHelper;
import app.ui.NotificationHelper;
import app.ui.ProfileInstallTask;
import app.ui.ServiceRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.dalrarix.wishware.PollingTask;
import com.dalrarix.wishware.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LocalRuntimeService extends Service {
    private static final String TAG = "WishwareTerminalRuntime";
    private static final String ACTION_STOP = "com.dalrarix.wishware.LOCAL_RUNTIME_STOP";
    private static final String ACTION_START = "com.dalrarix.wishware.LOCAL_RUNTIME_START";
    private static final String ACTION_RELEASE = "com.dalrarix.wishware.LOCAL_RUNTIME_RELEASE";
    private static final String ACTION_PROVISION_PROFILE =
            "com.dalrarix.wishware.PROVISION_PROFILE";
    private static final String EXTRA_SESSION_NAME = "session_name";
    private static final String EXTRA_PROFILE = "profile";
    private static final String CHANNEL_ID = "wishware_terminal_runtime_silent_v1";
    private static final int NOTIFICATION_ID = 42;
    private static final long IDLE_STOP_MS = 15_000L;
    /**
     * Static, so it is shared with the static helpers; the starters set it before the intent is
     * delivered, and the stop paths check it to skip stopping a runtime that was requested again.
     */
    public static volatile boolean runtimeRequested;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the runtime start, the stop work and profile installs run one at a
     * time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards sessionGeneration, cleanedGeneration, provisionPending and the process and pid-file
     * snapshot that cleanup reads as a set.
     */
    public final Object stateLock = new Object();
    public volatile ApkInstallWorker runtimeConfig;
    public volatile boolean foregroundStarted;
    public volatile boolean runtimeStartQueued;
    public volatile boolean destroyed;
    public volatile boolean provisionPending;
    public volatile boolean provisionCancelled;
    public volatile boolean stopRequested;
    public volatile boolean shutdownPending;
    public volatile boolean pathsConfigured;
    public volatile Process runtimeProcess;
    public volatile File pidFile;
    /**
     * Incremented once per accepted profile install; tasks and cleanups carry the value they were
     * started with, so work from an older generation can tell it is stale.
     */
    public long sessionGeneration;
    public volatile String activeProfile;
    /**
     * Starts at -1 so that generation 0 still counts as not yet cleaned; set to the current
     * generation once a cleanup thread is launched for it.
     */
    public long cleanedGeneration = -1L;
    public String sessionName = "App Builder";
    public final PollingTask idleStopTask = new PollingTask(this, 1);

    static {
        // Provides the native* methods declared at the end of the class.
        System.loadLibrary("blackwall_native");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        destroyed = false;
        // Low importance with sound, vibration, lights and badge all off keeps the required
        // foreground notification silent; recreating a channel that already exists on each
        // onCreate is harmless.
        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL_ID,
                        "Wishware background activity",
                        NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(
                "Android-required silent status while Wishware keeps a local toolchain available");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is treated as a plain start.
        String action = intent == null ? ACTION_START : intent.getAction();
        // STOP comes from the notification's Stop action and RELEASE from other callers; both
        // clear runtimeRequested so pending stop work does not see the runtime as wanted.
        if (ACTION_STOP.equals(action) || ACTION_RELEASE.equals(action)) {
            boolean explicitStop = ACTION_STOP.equals(action);
            runtimeRequested = false;
            foregroundStarted = false;
            mainHandler.removeCallbacks(idleStopTask);
            // While an install is pending the service is not stopped here; the request is only
            // recorded, and an explicit stop also sets shutdownPending, which onDestroy passes to
            // the cleanup task.
            if (provisionPending) {
                stopRequested = true;
                shutdownPending |= explicitStop;
                return START_NOT_STICKY;
            }
            if (explicitStop) {
                // After onDestroy the executor is shut down, so new work is not submitted.
                if (destroyed) return START_NOT_STICKY;
                executor.execute(new ServiceRunnable(this, 0));
                return START_NOT_STICKY;
            }
            // RELEASE removes the notification and stops the service directly, without the stop
            // work that an explicit stop runs.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        runtimeRequested = true;
        stopRequested = false;
        shutdownPending = false;
        String requestedName = intent == null ? null : intent.getStringExtra(EXTRA_SESSION_NAME);
        // Null or empty names fall back to "App Builder", the same default startLocalRuntime uses.
        sessionName = requestedName == null || requestedName.isEmpty() 
                ? "App Builder" 
                : requestedName;
        boolean provisioning = ACTION_PROVISION_PROFILE.equals(action);
        String requestedProfile = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE);
        String notificationTitle =
                provisioning
                        ? ("full".equals(requestedProfile)
                                ? "Full Environment"
                                : "App Builder")
                        : sessionName;
        Notification notification = buildNotification(notificationTitle);
        // From API 29 the foreground start goes through NotificationHelper; older releases call
        // startForeground directly with the fixed notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationHelper.startLocalForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
        // Removing before posting leaves exactly one pending idle check, due IDLE_STOP_MS (15 s)
        // after the latest start.
        mainHandler.removeCallbacks(idleStopTask);
        mainHandler.postDelayed(idleStopTask, IDLE_STOP_MS);
        if (!provisioning) scheduleRuntimeStart();
        if (provisioning) {
            String profile = requestedProfile;
            // Only "app-builder" and "full" are accepted; anything else, including a missing
            // extra, is recorded as a failure and no install runs.
            if (!"app-builder".equals(profile)
                    && !"full".equals(profile)) {
                markProfileFailed(
                        this,
                        profile,
                        "service-intent",
                        "Profile install request was invalid");
                return START_STICKY;
            }
            // The running status is written only for the first request; a repeated provision
            // intent while one is pending leaves the status as it is.
            if (!provisionPending) {
                try {
                    CoreAssetInstaller.writeStatus(
                            this,
                            profile,
                            "running",
                            "service-starting",
                            "Starting the shared Wishware runtime");
                } catch (IOException error) {
                    markProfileFailed(
                            this,
                            profile,
                            "service-starting",
                            "Cannot persist profile service state");
                    return START_NOT_STICKY;
                }
            }
            long generation;
            synchronized (stateLock) {
                // Checked again under the lock so two intents cannot both start an install; a
                // duplicate or post-destroy request returns without queuing work.
                if (provisionPending || destroyed) return START_REDELIVER_INTENT;
                provisionCancelled = false;
                // For example, with sessionGeneration at 3 the new install runs as generation 4,
                // and earlier work carrying 3 is then stale.
                generation = ++sessionGeneration;
                provisionPending = true;
                activeProfile = profile;
            }
            executor.execute(
                    new ProfileInstallTask(this, profile, generation));
            // START_REDELIVER_INTENT makes the platform resend this provision intent if the
            // process is killed before the start is finished.
            return START_REDELIVER_INTENT;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        String profile = activeProfile;
        if (profile != null) {
            markProfileFailed(
                    this,
                    profile,
                    "timeout",
                    "Android stopped profile installation at its foreground-service limit");
        }
        runtimeRequested = false;
        foregroundStarted = false;
        mainHandler.removeCallbacks(idleStopTask);
        Process process;
        File currentPidFile;
        long generation;
        boolean launchCleanup;
        // Setting provisionCancelled and snapshotting the process under the lock gives the cleanup
        // a consistent view; the generation check prevents a second cleanup for the same
        // generation.
        synchronized (stateLock) {
            provisionCancelled = true;
            process = runtimeProcess;
            currentPidFile = pidFile;
            generation = sessionGeneration;
            launchCleanup = cleanedGeneration != generation;
            cleanedGeneration = generation;
        }
        if (launchCleanup) {
            // Unlike onDestroy, the cleanup is launched here even with no process, and always with
            // the shutdown flag set.
            Thread cleanup =
                    new Thread(
                            new EventTask(
                                    this,
                                    process,
                                    currentPidFile,
                                    true,
                            generation),
                            "wishware-terminal-provision-cleanup");
            // A daemon thread does not keep the process alive if the app is exiting.
            cleanup.setDaemon(true);
            cleanup.start();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        foregroundStarted = false;
        mainHandler.removeCallbacks(idleStopTask);
        Process process;
        File currentPidFile;
        boolean shutdown;
        long generation;
        boolean launchCleanup;
        synchronized (stateLock) {
            provisionCancelled = true;
            process = runtimeProcess;
            currentPidFile = pidFile;
            shutdown = shutdownPending;
            generation = sessionGeneration;
            // Cleanup is launched only when a process is recorded and its generation was not
            // already cleaned by onTimeout.
            launchCleanup = process != null && cleanedGeneration != generation;
            if (launchCleanup) cleanedGeneration = generation;
        }
        if (launchCleanup) {
            Thread cleanup =
                    new Thread(
                            new EventTask(
                                    this,
                                    process,
                                    currentPidFile,
                                    shutdown,
                            generation),
                            "wishware-terminal-provision-cleanup");
            cleanup.setDaemon(true);
            cleanup.start();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void scheduleRuntimeStart() {
        // The queued flag stops repeated start intents from stacking duplicate start tasks on the
        // executor.
        if (runtimeStartQueued) return;
        runtimeStartQueued = true;
        executor.execute(new ServiceRunnable(this, 1));
    }

    public final boolean ensureRuntime() {
        // The native side is given the asset manager, exec mode and the two paths once per service
        // instance, before the first ensure call.
        if (!pathsConfigured) {
            ClawBridge bridgeConfig = (ClawBridge) getRuntimeConfig().store;
            nativeSetAssetManager(getAssets());
            nativeSetRuntimeExecMode((String) bridgeConfig.prefixDir);
            nativeSetServicePaths(
                    ((File) bridgeConfig.filesDir).getAbsolutePath(),
                    ((File) bridgeConfig.homeDir).getAbsolutePath());
            pathsConfigured = true;
        }
        return nativeEnsureLocalRuntime();
    }

    public static void stopRuntimeAsync(LocalRuntimeService service) {
        // A newer start request wins over this stop.
        if (runtimeRequested) return;
        nativeStopLocalRuntime();
        service.mainHandler.post(new ServiceRunnable(service, 3));
    }

    /**
     * Kills the given process first, then stops the native runtime only when the caller marked it
     * active, the generation is still current and nobody has requested the runtime again.
     */
    public static void recoverRuntime(
            LocalRuntimeService service, Process process, File pidFile, boolean active, long generation) {
        if (process != null) terminateProcess(process, pidFile);
        boolean stopNeeded;
        synchronized (service.stateLock) {
            stopNeeded = active && generation == service.sessionGeneration && !runtimeRequested;
        }
        if (!stopNeeded) return;
        nativeStopLocalRuntime();
        boolean restart;
        synchronized (service.stateLock) {
            // A moved generation also triggers a restart, because a newer install owns the
            // runtime.
            restart = runtimeRequested || generation != service.sessionGeneration;
        }
        // The runtime was requested again while it was being stopped.
        if (restart) nativeEnsureLocalRuntime();
    }

    public final ApkInstallWorker getRuntimeConfig() {
        // Built lazily on first use and then reused from the volatile field.
        ApkInstallWorker cached = runtimeConfig;
        if (cached != null) return cached;
        // Component string in "package/class" form naming this package's MainActivity.
        String componentName =
                getPackageName() + "/com.dalrarix.wishware.terminal.MainActivity";
        Context appContext = getApplicationContext();
        File filesDir = appContext.getFilesDir();
        File nativeLibraryDir = new File(appContext.getApplicationInfo().nativeLibraryDir);
        ClawBridge bridgeConfig =
                new ClawBridge(
                        filesDir,
                        nativeLibraryDir,
                        appContext.getPackageName(),
                        componentName);
        runtimeConfig = new ApkInstallWorker(this, bridgeConfig);
        return runtimeConfig;
    }

    public final Notification buildNotification(String text) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1 and 2 keep the open and stop PendingIntents distinct; FLAG_IMMUTABLE is
        // required for PendingIntents from API 31.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        this,
                        1,
                        openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, LocalRuntimeService.class);
        // The Stop action sends ACTION_STOP back into onStartCommand.
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent =
                PendingIntent.getService(
                        this,
                        2,
                        stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Wishware")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(null)
                .setBadgeIconType(Notification.BADGE_ICON_NONE)
                .setShowWhen(false)
                .addAction(
                        new Notification.Action.Builder(
                                        R.mipmap.ic_launcher, "Stop", stopPendingIntent)
                                .build());
        // From API 31 ForegroundBehaviorHelper adjusts the builder before it is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundBehaviorHelper.setForegroundBehavior(builder);
        }
        return builder.build();
    }

    public static boolean isProfileReady(Context context, String profile, String reason) {
        // Only installs interrupted by the provisioner or a timeout may be promoted to ready from
        // the files on disk.
        boolean recoverable = "provisioner".equals(reason) || "timeout".equals(reason);
        boolean ready;
        // The status file is read under the same lock CoreAssetInstaller uses, so a half-written
        // file is not parsed.
        synchronized (CoreAssetInstaller.lock) {
            File statusFile = new File(context.getFilesDir(), "state/provisioning/status");
            Properties properties = new Properties();
            boolean loaded;
            try (FileInputStream stream = new FileInputStream(statusFile)) {
                properties.load(stream);
                loaded = true;
            } catch (IOException | IllegalArgumentException error) {
                loaded = false;
            }
            // Any profile other than "full" is compared as "app-builder"; a missing or unreadable
            // file counts as not ready.
            ready =
                    loaded
                            && ("full".equals(profile) ? "full" : "app-builder")
                                    .equals(properties.getProperty("profile", ""))
                            && "ready".equals(properties.getProperty("state", ""));
        }
        if (ready) return true;
        // An interrupted install whose files are complete is recorded as ready.
        if (recoverable
                && CoreAssetInstaller.isProfileComplete(context.getFilesDir(), profile)) {
            try {
                CoreAssetInstaller.writeStatus(
                        context,
                        profile,
                        "ready",
                        "complete",
                        "full".equals(profile) ? "Full Environment is ready" : "App Builder is ready");
                return true;
            } catch (IOException error) {
                Log.e(TAG, "Cannot preserve completed profile state", error);
            }
        }
        return false;
    }

    public static void startProfileInstall(Context context, String profile) {
        if (!"app-builder".equals(profile) && !"full".equals(profile)) {
            throw new IllegalArgumentException("Unknown Wishware profile");
        }
        try {
            // The running status is persisted before the service is started; if it cannot be
            // written the install is not started at all.
            CoreAssetInstaller.writeStatus(
                    context, profile, "running", "starting", "Preparing the shared Wishware environment");
        } catch (IOException error) {
            Log.e(TAG, "Cannot persist profile start state", error);
            return;
        }
        runtimeRequested = true;
        Intent intent = new Intent(context, LocalRuntimeService.class);
        intent.setAction(ACTION_PROVISION_PROFILE);
        intent.putExtra(EXTRA_PROFILE, profile);
        intent.putExtra(
                EXTRA_SESSION_NAME,
                "full".equals(profile) ? "Installing Full Environment" : "Installing App Builder");
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException error) {
            markProfileFailed(
                    context,
                    profile,
                    "service-start",
                    "Cannot start profile installer: " + describeError(error));
            Log.e(TAG, "Cannot start profile installer", error);
        }
    }

    public static int readPid(File file) {
        // Returns -1 for a missing, empty or malformed file; at most 32 bytes are read.
        if (file == null || !file.isFile()) return -1;
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[32];
            int read = stream.read(buffer);
            if (read <= 0) return -1;
            String text = new String(buffer, 0, read, StandardCharsets.US_ASCII).trim();
            // One to ten digits with no leading zero; for example "4294967296" passes this check
            // but exceeds Integer.MAX_VALUE, so -1 is returned.
            if (!text.matches("[1-9][0-9]{0,9}")) return -1;
            long pid = Long.parseLong(text);
            return pid <= Integer.MAX_VALUE ? (int) pid : -1;
        } catch (IOException | NumberFormatException error) {
            return -1;
        }
    }

    public static String describeError(Exception error) {
        String message = error.getMessage();
        // Blank or null messages fall back to the class name, so an IllegalStateException without
        // text becomes "IllegalStateException".
        if (message != null && !message.trim().isEmpty()) {
            return TextSanitizer.sanitizeText(message, '\n', ' ', '\r', ' ');
        }
        return error.getClass().getSimpleName();
    }

    public static void startLocalRuntime(Context context, String name) {
        // Set before sending the intent so stop work already in flight sees the runtime as wanted
        // again.
        runtimeRequested = true;
        Intent intent = new Intent(context, LocalRuntimeService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SESSION_NAME, name == null || name.isEmpty() ? "App Builder" : name);
        context.startForegroundService(intent);
    }

    public static void terminateProcess(Process process, File pidFile) {
        int pid = readPid(pidFile);
        // Without a pid the process is asked to exit and, after a 50 ms wait, the pid file is read
        // again.
        if (pid <= 0) {
            process.destroy();
            try {
                process.waitFor(50L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            pid = readPid(pidFile);
        }
        // A negative pid signals the whole process group.
        boolean signalled = false;
        // SIGTERM goes to the whole group; if signalling fails or no pid is known, Process.destroy
        // is used instead.
        if (pid > 0) {
            try {
                Os.kill(-pid, OsConstants.SIGTERM);
                signalled = true;
            } catch (ErrnoException ignored) {
            }
        }
        if (!signalled) process.destroy();
        try {
            // Up to 500 ms is allowed for a graceful exit before the forced kill below.
            process.waitFor(500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        // SIGKILL to the group is sent even if the leader already exited, since other group
        // members may remain; errors such as a vanished group are ignored.
        if (pid > 0) {
            try {
                Os.kill(-pid, OsConstants.SIGKILL);
            } catch (ErrnoException ignored) {
            }
        } else if (process.isAlive()) {
            process.destroyForcibly();
        }
        // The pid file is removed in every case so a later read does not signal a reused pid.
        if (pidFile != null) pidFile.delete();
    }

    public static void markProfileFailed(
            Context context, String profile, String reason, String message) {
        // A profile that is ready, or recoverable because its files are complete, is never
        // overwritten with a failure.
        if (isProfileReady(context, profile, reason)) return;
        try {
            CoreAssetInstaller.writeStatus(
                    context,
                    "full".equals(profile) ? "full" : "app-builder",
                    "failed",
                    reason,
                    message);
        } catch (IOException error) {
            Log.e(TAG, "Cannot persist profile failure state", error);
        }
        isProfileReady(context, profile, reason);
    }

    private static native boolean nativeEnsureLocalRuntime();

    private static native void nativeSetAssetManager(AssetManager assetManager);

    private static native void nativeSetRuntimeExecMode(String mode);

    private static native void nativeSetServicePaths(String firstPath, String secondPath);

    private static native void nativeStopLocalRuntime();
}
