/*
 * Keeps a gateway process matched to a desired state stored in a ClawStateStore, running as an
 * Android started service that shows a foreground notification while the gateway should run. The
 * static helpers launch, sendCommand and startMemoryClear write a new revision and then start the
 * service with that revision. Status 1 is written by START or RESTART and status 2 by STOP.
 * onStartCommand queues each request on one single-threaded executor, so the queued tasks run one
 * at a time. reconcileState and reconcileGateway compare the stored revision with the expected
 * one, probe the gateway, record the outcome, and then either end the service or schedule a
 * bounded retry. Start, stop, crash and exhausted-restart events are deduplicated through shared
 * preferences before any alert is posted.
 */
package com.dalrarix.wishware;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.assets.ApkInstallStore;
import app.assets.ApkInstallWorker;
import app.assets.ClawBridge;
import app.assets.ProvisioningMonitor;
import app.claw.ClawStateStore;
import app.claw.ClawStatus;
import app.claw.DeliveryObserver;
import app.claw.FirstAppModeLock;
import app.claw.FloofClawRunner;
import app.claw.GatewayManager;
import app.claw.InstallPermissionObserver;
import app.claw.LifecycleAction;
import app.claw.MaintenanceState;
import app.claw.SupervisionState;
import app.dispatch.NamedThreadFactory;
import app.dispatch.WishwareHelpers;

public final class ClawSupervisorService extends Service {
    /**
     * Low-importance channel for the ongoing supervisor notification, id 41008. CHANNEL_EVENTS
     * carries the separate lifecycle alerts posted by notifyLifecycle.
     */
    private static final String CHANNEL_ID = "wishware.claw.supervisor.v1";
    private static final String CHANNEL_EVENTS = "wishware.claw.events.v1";
    /**
     * Extra that carries the sanitized event id on the intent a lifecycle alert opens.
     */
    private static final String EXTRA_LIFECYCLE_EVENT_ID = "wishware_claw_lifecycle_event_id";
    /**
     * Intent actions read by onStartCommand; a missing action or a null intent is treated as
     * RECONCILE.
     */
    private static final String ACTION_RECONCILE = "com.dalrarix.wishware.action.CLAW_RECONCILE";
    private static final String ACTION_START = "com.dalrarix.wishware.action.CLAW_START";
    private static final String ACTION_STOP = "com.dalrarix.wishware.action.CLAW_STOP";
    private static final String ACTION_RESTART = "com.dalrarix.wishware.action.CLAW_RESTART";
    private static final String ACTION_CLEAR_MEMORY = "com.dalrarix.wishware.action.CLAW_CLEAR_MEMORY";
    /**
     * Delay before each retry, indexed by the attempt count before it is incremented: attempts 0,
     * 1 and 2 wait 1 s, 3 s and 10 s, and attempt 3 ends retries.
     */
    public static final long[] retryDelaysMillis = {1_000L, 3_000L, 10_000L};
    /**
     * Built in onCreate; onDestroy null-checks each of these before releasing it.
     */
    public GatewayManager gatewayProbe;
    public FloofClawRunner sessionHandle;
    public ScheduledExecutorService executor;
    public ClawStateStore supervisionStore;
    public ClawStateStore maintenanceStore;
    public ClawBridge appModeFileWatcher;
    public ApkInstallWorker installCoordinator;
    public ApkInstallWorker appOpsWatcher;
    /**
     * True once startForeground has been called. showNotification uses it to choose between
     * startForeground and a plain notify, and stopSupervision clears it after removing the
     * notification.
     */
    public boolean foregroundActive;

    /**
     * Keeps at most the first 240 characters of the message, so a 300-character message loses its
     * last 60. A null or blank message becomes FLOOFCLAW_CLEAR_FAILED.
     */
    public static String messageOf(IOException error) {
        String message = error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            if (message.length() <= 240) {
                return message;
            }
            return message.substring(0, 240);
        }
        return "FLOOFCLAW_CLEAR_FAILED";
    }

    public static boolean isHealthy(ClawStatus status) {
        return status.isHealthy();
    }

    // Takes the leading "CODE:" part of the message when it looks like an error code.
    public static String errorCodeOf(IOException error) {
        String message = error.getMessage();
        if (message != null) {
            int colon = message.indexOf(':');
            String code = (colon >= 0 ? message.substring(0, colon) : message).trim();
            // The code must be 3 to 96 characters: an upper-case letter followed by upper-case
            // letters, digits or underscores. "FLOOFCLAW_START_CONFIG_INVALID: bad port" yields
            // FLOOFCLAW_START_CONFIG_INVALID, while "timeout" or "IO" falls through to the
            // default.
            if (code.matches("[A-Z][A-Z0-9_]{2,95}")) {
                return code;
            }
        }
        return "CLAW_GATEWAY_SUPERVISION_FAILED";
    }

    /**
     * Carries out one lifecycle action for a given revision and records the result. The early
     * return drops work whose revision was superseded, for example by a later sendCommand that
     * bumped it; scheduleRetry repeats the same check before it writes.
     */
    public void reconcileGateway(LifecycleAction action, long expectedRevision) {
        SupervisionState before = supervisionStore.getSupervision();
        boolean wasManaged = before.observedRunning;
        if (before.revision != expectedRevision) {
            return;
        }
        try {
            ClawStatus current = gatewayProbe.currentStatus();
            boolean wasRunning = current.running;
            // A START against an already healthy gateway, or a STOP against a stopped one, reuses
            // the probed status instead of executing. A RESTART always executes.
            ClawStatus status = action == LifecycleAction.START && isHealthy(current)
                    || action == LifecycleAction.STOP && !wasRunning
                    ? current : gatewayProbe.execute(action);
            if (action == LifecycleAction.STOP) {
                // A stop whose status still reports running is turned into an error, so the catch
                // block probes again before deciding to retry.
                if (status.running) {
                    throw new IOException("CLAW_GATEWAY_STOP_UNVERIFIED");
                }
                SupervisionState stopped = supervisionStore.updateDetail(expectedRevision, "normal gateway stopped");
                showIfActive(stopped);
                // The stopped event is posted only if the gateway was running now or had been
                // recorded as running, so stopping an idle gateway raises no alert.
                if (wasManaged || wasRunning) notifyLifecycle(ServiceState.STOPPED,
                        "stopped:" + stopped.revision, 0L, "");
                stopSupervision();
                return;
            }
            if (isHealthy(status)) {
                SupervisionState running = supervisionStore.recordObservedRunning(
                        expectedRevision, status.pid, "normal gateway healthy");
                showIfActive(running);
                // notifyStarted posts only when the pid differs from the one recorded before.
                notifyStarted(before, running);
                return;
            }
            // The action ran but the gateway is not healthy, so this counts as a failed attempt
            // under the bounded retry scheme.
            scheduleRetry(expectedRevision, "CLAW_GATEWAY_HEALTH_INVALID");
        } catch (IOException error) {
            // An invalid start configuration is recorded as a failure and not retried. While this
            // failure stays recorded, reconcileState only refreshes the notification.
            if ("FLOOFCLAW_START_CONFIG_INVALID".equals(errorCodeOf(error))) {
                try {
                    String code = errorCodeOf(error);
                    String message = messageOf(error);
                    // Strips the code prefix from the stored detail.
                    // "FLOOFCLAW_START_CONFIG_INVALID: missing port" is recorded with code
                    // FLOOFCLAW_START_CONFIG_INVALID and detail "missing port", after messageOf
                    // has cut the message to 240 characters.
                    String codePrefix = code.concat(":");
                    SupervisionState failed = supervisionStore.recordFailure(
                            code, message.startsWith(codePrefix)
                                    ? message.substring(codePrefix.length()).trim() : message,
                            expectedRevision);
                    showIfActive(failed);
                } catch (Exception writeError) {
                    // A failed state write is logged and swallowed, so the method returns
                    // normally.
                    Log.e("Wishware", "CLAW_SUPERVISION_STATE_WRITE_FAILED", writeError);
                }
                return;
            }
            if (action == LifecycleAction.STOP) {
                try {
                    // A STOP that threw, including the unverified case, still counts as done if a
                    // fresh probe shows the gateway down. Here the alert depends only on the
                    // recorded running flag.
                    if (!gatewayProbe.currentStatus().running) {
                        SupervisionState stopped = supervisionStore.updateDetail(
                                expectedRevision, "normal gateway already stopped");
                        showIfActive(stopped);
                        if (wasManaged) notifyLifecycle(ServiceState.STOPPED,
                                "stopped:" + stopped.revision, 0L, "");
                        stopSupervision();
                        return;
                    }
                } catch (IOException ignored) {
                    // Status could not be confirmed; fall through to a retry.
                }
            }
            // Any other failure is retried under the error's code, or under
            // CLAW_GATEWAY_SUPERVISION_FAILED when the message carries no code.
            scheduleRetry(expectedRevision, errorCodeOf(error));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // Android runs onCreate before the first onStartCommand, which reads supervisionStore
        // right away, so the stores and collaborators must all be built here.
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.claw_supervisor_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.claw_supervisor_channel_description));
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        supervisionStore = new ClawStateStore(this, 1);
        maintenanceStore = new ClawStateStore(this, 0);
        gatewayProbe = new GatewayManager(this, true);
        sessionHandle = new FloofClawRunner(this, true);
        appModeFileWatcher = new ClawBridge(this);
        installCoordinator = new ApkInstallWorker(this, 3);
        appOpsWatcher = new ApkInstallWorker(this, 4);
        // Watch the install-unknown-apps permission while the service runs.
        if (appOpsWatcher.receiver == null) {
            AppOpsManager appOps = (AppOpsManager) appOpsWatcher.store;
            if (appOps != null) {
                appOpsWatcher.receiver = new InstallPermissionObserver(appOpsWatcher);
                appOps.startWatchingMode("android:request_install_packages",
                        ((Context) appOpsWatcher.context).getPackageName(),
                        (InstallPermissionObserver) appOpsWatcher.receiver);
            }
        }
        // One worker thread runs every task in order, so the periodic bridge task, the startup
        // task and each ClawActionTask never overlap.
        executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(4));
        // Repeats every 2 seconds, counted from the end of the previous run, starting after a 2
        // second delay. The second task runs once, as soon as the thread is free.
        executor.scheduleWithFixedDelay(new ClawBridgeTask(this, 0), 2L, 2L, TimeUnit.SECONDS);
        executor.execute(new ClawBridgeTask(this, 1));
    }

    @Override
    public void onDestroy() {
        // The executor is shut down first, which tries to interrupt the running task and drops
        // queued ones, so no task touches the gateway or the runner after they are released below.
        if (executor != null) executor.shutdownNow();
        if (gatewayProbe != null) gatewayProbe.release();
        if (sessionHandle != null) sessionHandle.stopProcess();
        if (appModeFileWatcher != null) {
            // These teardown steps run under the watcher's monitor, so they do not interleave with
            // other code that locks on it. The file observer is stopped and cleared, the flag is
            // set to false and the held runner's process is stopped.
            synchronized (appModeFileWatcher) {
                FileObserver observer = (DeliveryObserver) appModeFileWatcher.state;
                if (observer != null) {
                    observer.stopWatching();
                    appModeFileWatcher.state = null;
                }
                ((AtomicBoolean) appModeFileWatcher.prefixDir).set(false);
                ((FloofClawRunner) appModeFileWatcher.homeDir).stopProcess();
            }
        }
        // Unregisters the app-ops observer from onCreate and clears it, so it is not unregistered
        // twice.
        if (appOpsWatcher != null) {
            InstallPermissionObserver observer = (InstallPermissionObserver) appOpsWatcher.receiver;
            if (observer != null) {
                AppOpsManager appOps = (AppOpsManager) appOpsWatcher.store;
                if (appOps != null) {
                    appOps.stopWatchingMode(observer);
                    appOpsWatcher.receiver = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread and only decides what to queue; the actual work runs later on
        // the executor.
        SupervisionState current = supervisionStore.getSupervision();
        long taskId = current.revision;
        int taskStatus = current.status;
        // A service started with startForegroundService must call startForeground promptly. The
        // notification is therefore posted at once whenever the stored state asks for status 1,
        // the same check the static helpers use to choose startForegroundService.
        if (taskStatus == 1) showNotification(current);
        // The system passes a null intent when it recreates a sticky service. That case becomes a
        // plain reconcile of the revision currently stored.
        final String requestedAction = intent == null || intent.getAction() == null
                ? ACTION_RECONCILE : intent.getAction();
        // Missing extras default to the stored revision, no adoption flag and maintenance revision
        // 0.
        long taskRevision = intent == null ? taskId : intent.getLongExtra("revision", taskId);
        boolean taskRestartExhausted = intent != null
                && intent.getBooleanExtra("adopt_running", false);
        long taskMaintenanceRevision = intent == null ? 0L
                : intent.getLongExtra("maintenance_revision", 0L);
        MaintenanceState maintenanceState;
        // Read under the shared maintenance lock, so it cannot interleave with the
        // read-check-write in startMemoryClear.
        synchronized (ClawStateStore.maintenanceLock) {
            maintenanceState = maintenanceStore.readMaintenance();
        }
        // An active memory clear takes over plain reconcile requests.
        boolean maintenanceOwnsIntent = ACTION_RECONCILE.equals(requestedAction)
                && maintenanceState.status == 2;
        final String effectiveAction = maintenanceOwnsIntent ? ACTION_CLEAR_MEMORY : requestedAction;
        taskMaintenanceRevision = maintenanceOwnsIntent ? maintenanceState.revision
                : taskMaintenanceRevision;
        Intent taskIntent = intent == null ? null : new Intent(intent);
        if (ACTION_CLEAR_MEMORY.equals(effectiveAction)) showNotification(current);
        executor.execute(new ClawActionTask(
                this, effectiveAction, taskRevision, taskRestartExhausted,
                taskMaintenanceRevision, taskIntent));
        // The service is sticky only while the gateway should run or a clear is requested. If the
        // system recreates it, the null intent becomes a reconcile, or a clear again while
        // maintenance status 2 is stored.
        return taskStatus == 1 || ACTION_CLEAR_MEMORY.equals(effectiveAction)
                ? START_STICKY : START_NOT_STICKY;
    }

    public void reconcileInstallState() {
        // Resumes any pending install and reconciles the unknown-sources permission. A failure
        // here is logged and not thrown, so the later block still runs.
        try {
            ApkInstallWorker coordinator = installCoordinator;
            ((ApkInstallWorker) coordinator.receiver).resumePendingInstall(
                    new ProvisioningMonitor(coordinator), true, false);
            InstallerStatusReceiver.reconcileUnknownSourcesPermission(
                    (Context) coordinator.context, (ApkInstallStore) coordinator.store);
        } catch (IOException | RuntimeException error) {
            Log.w("Wishware", "INSTALL_COORDINATOR_RECONCILE_FAILED", error);
        }
        try {
            getApplicationContext().getSharedPreferences("wishware_first_app_mode", Context.MODE_PRIVATE);
            synchronized (FirstAppModeLock.lock) {
                return;
            }
        } catch (RuntimeException error) {
            Log.w("Wishware", "FIRST_APP_MODE_RECONCILE_FAILED", error);
        }
    }

    /**
     * Compares the probed gateway with the stored desired state and takes one step toward matching
     * them: record a healthy gateway, end the service, detect a clean external stop, wait out a
     * backoff, or hand off to reconcileGateway. IOExceptions from the probe or the store propagate
     * to reconcileSafely.
     */
    public void reconcileState(boolean restartExhausted) throws IOException {
        SupervisionState intent = supervisionStore.getSupervision();
        int intentStatus = intent.status;
        long intentPid = intent.observedPid;
        long intentRevision = intent.revision;
        ClawStatus status = gatewayProbe.fetchStatus();
        boolean fileRunning = status.running;
        if (isHealthy(status)) {
            SupervisionState running;
            // Unless a stop is stored, a healthy gateway is simply recorded as running under the
            // current revision.
            if (intentStatus != 2) {
                running = supervisionStore.recordObservedRunning(
                        intent.revision, status.pid, "normal gateway healthy");
            } else if (restartExhausted) {
                // Under a stored stop, a healthy gateway is adopted only when the flag is set. The
                // revision is first bumped to status 1, so the running record lands under the new
                // revision.
                SupervisionState repair = supervisionStore.bumpRevision(1, "healthy CLI gateway adopted");
                running = supervisionStore.recordObservedRunning(
                        repair.revision, status.pid, "healthy CLI gateway adopted");
            } else {
                // Otherwise a healthy gateway under a stored stop is left as it is, and nothing is
                // recorded.
                showIfActive(intent);
                return;
            }
            showNotification(running);
            notifyStarted(intent, running);
            return;
        }
        ServiceState cleanStatus = ServiceState.STOPPED;
        // An unhealthy or absent gateway under a stored stop means the stop is complete, so the
        // service ends itself.
        if (intentStatus == 2) {
            SupervisionState stopped = supervisionStore.updateDetail(
                    intentRevision, "normal gateway stopped");
            showIfActive(stopped);
            if (intent.observedRunning) notifyLifecycle(cleanStatus,
                    "stopped:" + stopped.revision, 0L, "");
            stopSupervision();
            return;
        }
        // A stop logged after the last start of this pid means the gateway was stopped on purpose.
        if (!fileRunning && intentPid > 1L) {
            String log = gatewayProbe.readLogTail();
            // The trailing space keeps pid 12 from matching a start line for pid 123. The loop
            // keeps the last start line that carries this pid, or -1 if there is none.
            String processMarker = "pid=" + intentPid + " ";
            int latestStart = -1;
            int startCursor = log.indexOf("gateway: started loop=");
            while (startCursor >= 0) {
                int lineEnd = log.indexOf('\n', startCursor);
                if (lineEnd < 0) lineEnd = log.length();
                if (log.substring(startCursor, lineEnd).contains(processMarker)) {
                    latestStart = startCursor;
                }
                startCursor = log.indexOf("gateway: started loop=", lineEnd);
            }
            String stopMarker = "gateway: stopping pid=" + intentPid;
            int latestStop = log.lastIndexOf(stopMarker);
            // A digit right after the marker belongs to a longer pid, so that line is skipped.
            while (latestStop >= 0 && latestStop + stopMarker.length() < log.length()
                    && Character.isDigit(log.charAt(latestStop + stopMarker.length()))) {
                latestStop = log.lastIndexOf(stopMarker, latestStop - 1);
            }
            // For pid 123, a start line at offset 100 and "gateway: stopping pid=123" at offset
            // 500 count as a clean stop. With no matching start line, latestStart stays -1, so any
            // matching stop qualifies.
            if (latestStop >= 0 && latestStop > latestStart) {
                // Bumping to status 2 records the external stop as the desired state, so later
                // reconciles do not restart the gateway, and work queued under the old revision is
                // dropped.
                SupervisionState stopped = supervisionStore.bumpRevision(
                        2, "clean CLI gateway stop observed");
                stopped = supervisionStore.updateDetail(stopped.revision, "clean CLI gateway stop observed");
                showIfActive(stopped);
                notifyLifecycle(cleanStatus, "stopped:" + stopped.revision, 0L, "");
                stopSupervision();
                return;
            }
        }
        // Once retries ran out or the start configuration was rejected, this method only keeps the
        // notification current and makes no further attempt.
        if ("CLAW_GATEWAY_RESTART_EXHAUSTED".equals(intent.failure)) {
            showNotification(intent);
            return;
        }
        if ("FLOOFCLAW_START_CONFIG_INVALID".equals(intent.failure)) {
            showNotification(intent);
            return;
        }
        long nowMillis = System.currentTimeMillis();
        long backoffUntil = intent.backoffUntilMs;
        // No retry time is stored yet. A recorded pid that no longer runs is reported as a crash,
        // keyed by revision and pid so it is posted once, and then the first retry is scheduled.
        if (backoffUntil <= 0L) {
            if (!fileRunning && intentPid > 1L) {
                notifyLifecycle(ServiceState.CRASHED,
                        "crashed:" + intentRevision + ":" + intentPid, intent.observedPid,
                        "CLAW_GATEWAY_UNEXPECTED_EXIT");
            }
            scheduleRetry(intentRevision,
                    fileRunning ? "CLAW_GATEWAY_UNHEALTHY" : "CLAW_GATEWAY_UNEXPECTED_EXIT");
            return;
        }
        // Still inside the backoff window, so nothing is attempted.
        if (nowMillis < backoffUntil) {
            showNotification(intent);
            return;
        }
        // After the window the gateway is probed again. One that recovered on its own is recorded
        // rather than restarted; one that runs but is unhealthy is restarted; one that is absent
        // is started.
        ClawStatus retryStatus = gatewayProbe.fetchStatus();
        if (isHealthy(retryStatus)) {
            SupervisionState running = supervisionStore.recordObservedRunning(
                    intent.revision, retryStatus.pid, "normal gateway recovered");
            showIfActive(running);
            notifyStarted(intent, running);
            return;
        }
        reconcileGateway(retryStatus.running ? LifecycleAction.RESTART : LifecycleAction.START,
                intentRevision);
    }

    /**
     * Contains IOExceptions: a state asking for status 1 gets a retry under the error's code, and
     * any other state ends the service. Runtime exceptions are not caught here.
     */
    public void reconcileSafely(boolean restartExhausted) {
        try {
            reconcileState(restartExhausted);
        } catch (IOException error) {
            SupervisionState failed = supervisionStore.getSupervision();
            if (failed.status == 1) {
                scheduleRetry(failed.revision, errorCodeOf(error));
            } else {
                stopSupervision();
            }
        }
    }

    /**
     * Advances the bounded retry counter for a revision that still asks for status 1. A superseded
     * revision or a stored stop leaves the store untouched.
     */
    public void scheduleRetry(long expectedRevision, String reason) {
        SupervisionState current = supervisionStore.getSupervision();
        if (current.revision != expectedRevision || current.status != 1) return;
        try {
            int attempt = current.restartAttempt;
            // After three attempts the state is written with CLAW_GATEWAY_RESTART_EXHAUSTED and a
            // zero retry time; reconcileState checks that code before retrying. An exhausted event
            // carrying the stored detail is also posted.
            if (attempt >= 3) {
                SupervisionState failed = supervisionStore.requestSupervision(expectedRevision, 3,
                        0L, "CLAW_GATEWAY_RESTART_EXHAUSTED",
                        "bounded gateway restart attempts exhausted");
                showIfActive(failed);
                notifyLifecycle(ServiceState.RESTART_EXHAUSTED,
                        "exhausted:" + failed.revision, 0L, failed.detail);
                return;
            }
            int nextAttempt = attempt + 1;
            long nowMillis = System.currentTimeMillis();
            // Example: attempt 1 at time T stores attempt 2 with retry time T + 3000 ms and detail
            // "gateway retry 2 of 3".
            long retryAt = nowMillis + retryDelaysMillis[attempt];
            SupervisionState retry = supervisionStore.requestSupervision(expectedRevision, nextAttempt, retryAt,
                    reason, "gateway retry " + nextAttempt + " of 3");
            showIfActive(retry);
        } catch (Exception error) {
            // A failed store write is logged and swallowed.
            Log.e("Wishware", "CLAW_SUPERVISION_STATE_WRITE_FAILED", error);
        }
    }

    public void stopSupervision() {
        // The foreground notification is removed before stopSelf and the flag is reset, so a later
        // showNotification in the same instance promotes the service again.
        if (foregroundActive) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foregroundActive = false;
        }
        stopSelf();
    }

    public void showIfActive(SupervisionState state) {
        if (state.status == 1) showNotification(state);
    }

    public void notifyStarted(SupervisionState before, SupervisionState after) {
        // Pids of 1 or below are never reported. Example: a before state running pid 200 with an
        // after state of pid 200 gives no event, while an after state of pid 310 posts
        // "started:<revision>:310".
        if (after.observedRunning && after.observedPid > 1L
                && (!before.observedRunning || before.observedPid != after.observedPid)) {
            notifyLifecycle(ServiceState.STARTED,
                    "started:" + after.revision + ":" + after.observedPid,
                    after.observedPid, "");
        }
    }

    /**
     * Records the latest lifecycle event in shared preferences and posts an alert unless the
     * activity is visible. The same kind with the same event id does nothing a second time, which
     * is why event ids embed the revision and, for starts and crashes, the pid.
     */
    public void notifyLifecycle(ServiceState status, String eventId, long observedPid,
                                String failureCode) {
        Context activityContext = getApplicationContext();
        String safeEventId = WishwareHelpers.sanitizeToken(160, eventId);
        String safeFailureCode = failureCode == null ? "" : failureCode.trim();
        // A failure code that is not 3 to 96 upper-case letters, digits or underscores, starting
        // with a letter, is dropped rather than shown.
        if (!safeFailureCode.matches("[A-Z][A-Z0-9_]{2,95}")) safeFailureCode = "";
        if (safeEventId.isEmpty()) return;
        SharedPreferences preferences = activityContext.getSharedPreferences(
                "wishware_claw_event_notifications", Context.MODE_PRIVATE);
        String eventSignature = status.name() + ":" + safeEventId;
        // Only the most recent signature is kept, so an event is suppressed only when it repeats
        // the one immediately before it.
        if (eventSignature.equals(preferences.getString("last_lifecycle_signature", ""))) return;
        // commit writes synchronously, so the record exists even when the activity is visible and
        // no alert follows.
        preferences.edit()
                .putString("last_lifecycle_signature", eventSignature)
                .putString("last_lifecycle_kind", status.name())
                .putLong("last_lifecycle_pid", Math.max(0L, observedPid))
                .putString("last_lifecycle_failure", safeFailureCode)
                .commit();
        if (WishwareApplication.isActivityVisible()) return;
        WishwareHelpers.createNotificationChannels(activityContext);
        String title = WishwareHelpers.buildClawEventTitle(activityContext, status);
        String detail = WishwareHelpers.buildClawEventDetail(
                activityContext, status, observedPid, safeFailureCode);
        // Each event kind gets its own request code and notification id, 41009 plus the ordinal. A
        // new event replaces the previous one of the same kind and never collides with the
        // supervisor's id 41008. FLAG_UPDATE_CURRENT refreshes the event id extra on a reused
        // pending intent.
        int requestCode = 41_009 + status.ordinal();
        Intent openIntent = new Intent(activityContext, ClawActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        openIntent.putExtra(EXTRA_LIFECYCLE_EVENT_ID, safeEventId);
        PendingIntent openContent = PendingIntent.getActivity(activityContext, requestCode, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = WishwareHelpers.buildNotification(
                activityContext, CHANNEL_EVENTS, title, detail, openContent, "status").build();
        activityContext.getSystemService(NotificationManager.class).notify(41_009 + status.ordinal(), notification);
    }

    public void showNotification(SupervisionState snapshot) {
        Intent openIntent = new Intent(this, ClawActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent openContent = PendingIntent.getActivity(this, 41_008, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String detail = snapshot.detail;
        // Once restarts are exhausted the detail is shown verbatim. Other states show the pid, the
        // retry count out of 3, or a checking text when the detail is empty.
        if (!"CLAW_GATEWAY_RESTART_EXHAUSTED".equals(snapshot.failure)) {
            if (snapshot.observedRunning) {
                detail = getString(R.string.claw_supervisor_running, snapshot.observedPid);
            } else if (snapshot.backoffUntilMs > 0L) {
                detail = getString(R.string.claw_supervisor_backoff,
                        snapshot.restartAttempt, 3);
            } else if (detail.isEmpty()) {
                detail = getString(R.string.claw_supervisor_checking);
            }
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.wishware_notification)
                .setContentTitle(getString(R.string.claw_supervisor_title))
                .setContentText(detail)
                .setContentIntent(openContent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // The first call promotes the service to the foreground; later calls only replace the
        // notification under the same id.
        if (!foregroundActive) {
            startForeground(41_008, notification);
            foregroundActive = true;
        } else {
            getSystemService(NotificationManager.class).notify(41_008, notification);
        }
    }

    /**
     * Starts the service for the current stored state. With an explicit start, a store still at
     * its defaults (revision 0, status 2, never running) is first switched to revision 1 with
     * status 1 and the request goes out as START; otherwise it goes out as RECONCILE.
     */
    public static void launch(Context appContext,
                              boolean explicitStartIntent) throws IOException {
        Context context = appContext.getApplicationContext();
        ClawStateStore store = new ClawStateStore(context, 1);
        long initialRevision = -1L;
        if (explicitStartIntent) {
            // The read and the write happen under the supervision lock, so a second concurrent
            // launch sees revision 1 and does not write the defaults again.
            synchronized (ClawStateStore.supervisionLock) {
                SupervisionState existing = store.readSupervision();
                if (existing.revision == 0L && existing.status == 2
                        && !existing.observedRunning) {
                    initialRevision = 1L;
                    store.writeSupervision(new SupervisionState(
                            1, initialRevision, false,
                            0L, 0, 0L, "", ClawStateStore.sanitizeFailureDetail(
                            "first Wishware launch defaults Claw to running"), System.currentTimeMillis()));
                }
            }
        }
        SupervisionState snapshot = store.getSupervision();
        Intent service = new Intent(context, ClawSupervisorService.class)
                .setAction(initialRevision == -1L ? ACTION_RECONCILE : ACTION_START)
                .putExtra("revision", snapshot.revision)
                .putExtra("adopt_running", explicitStartIntent);
        // startForegroundService is used only when status 1 is stored, the same condition under
        // which onStartCommand calls startForeground at once.
        if (snapshot.status == 1) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * Bumps the stored revision with status 1 for START or RESTART and 2 for STOP, which drops
     * work queued under older revisions. It then sends the matching action with that revision and
     * returns the new revision.
     */
    public static long sendCommand(Context appContext, LifecycleAction action) {
        Context context = appContext.getApplicationContext();
        ClawStateStore store = new ClawStateStore(context, 1);
        int desired = action == LifecycleAction.STOP ? 2 : 1;
        long revision = store.bumpRevision(desired, "Claw " + action.name().toLowerCase(
                Locale.ROOT)).revision;
        Intent service = new Intent(context, ClawSupervisorService.class)
                .setAction(switch (action) {
                    case START -> ACTION_START;
                    case STOP -> ACTION_STOP;
                    case RESTART -> ACTION_RESTART;
                })
                .putExtra("revision", revision);
        if (desired == 1) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
        return revision;
    }

    /**
     * Opens a memory-clear run under the maintenance lock. A second clear while one is active
     * (status 2) fails with CLAW_MAINTENANCE_ALREADY_ACTIVE. Otherwise the next revision is
     * written together with whether status 1 was stored; for example, a previous revision 4 gives
     * revision 5, which is sent to the service and returned.
     */
    public static long startMemoryClear(Context appContext) throws IOException {
        Context context = appContext.getApplicationContext();
        ClawStateStore supervision = new ClawStateStore(context, 1);
        boolean restoreRunning = supervision.getSupervision().status == 1;
        ClawStateStore maintenance = new ClawStateStore(context, 0);
        long maintenanceRevision;
        synchronized (ClawStateStore.maintenanceLock) {
            MaintenanceState existing = maintenance.readMaintenance();
            if (existing.status == 2) {
                throw new IOException("CLAW_MAINTENANCE_ALREADY_ACTIVE");
            }
            maintenanceRevision = existing.revision + 1;
            maintenance.writeMaintenance(new MaintenanceState(
                    maintenanceRevision, 2, restoreRunning,
                    "", "stopping gateway before clear", System.currentTimeMillis()));
        }
        Intent service = new Intent(context, ClawSupervisorService.class)
                .setAction(ACTION_CLEAR_MEMORY)
                .putExtra("maintenance_revision", maintenanceRevision);
        // The start method follows the stored supervision status, for the same reason as in
        // launch.
        if (restoreRunning) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
        return maintenanceRevision;
    }
}
