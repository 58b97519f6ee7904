/*
 * Drives a gateway control screen: four buttons issue lifecycle or maintenance requests, and a
 * timed poll keeps a status view current. User actions and polls bump a shared request serial and
 * hand their work to one background thread. All view changes and the busy and refresh flags belong
 * to the main thread. A refresh is skipped while a command is busy or another refresh is pending,
 * and rendering compares each new status with cached values so unchanged polls leave the views
 * alone. Resume starts polling, pause stops it, and destroy bumps the serial, drops pending
 * callbacks and stops the worker.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.claw.ClawStateStore;
import app.claw.ClawStatus;
import app.claw.GatewayManager;
import app.claw.LifecycleAction;
import app.claw.MaintenanceState;
import app.claw.SupervisionState;
import app.dispatch.WishwareHelpers;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ClawActivity extends Activity {
    private static final long POLL_MS = 2_000L;

    /**
     * A single worker runs queued tasks one after another, so a lifecycle request and a status
     * read never overlap and run in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PollingTask statusPoller = new PollingTask(this, 0);

    public ClawStateStore commandState;
    public ClawStateStore statusState;
    public GatewayManager monitor;

    public TextView gatewayState;
    public TextView gatewayMetadata;
    public TextView commandStatus;
    public TextView lastFailureView;
    public TextView recentLog;
    public Button start;
    public Button stop;
    public Button restart;
    public Button clearMemory;

    /**
     * These hold the values from the last render; showGatewayStatus compares the next status
     * against them to skip redundant updates.
     */
    public ClawStatus lastStatus;
    public String lastFailureKind = "";
    public String lastFailureDetail = "";
    public String lastLifecycleSummary = "";
    /**
     * While this is non-empty, the next status render goes ahead even if nothing else changed.
     */
    public String lastMessage = "";
    /**
     * Incremented for each refresh, each lifecycle request and on destroy, so a generation
     * captured earlier stops matching the current value.
     */
    public int requestSerial;
    /**
     * busy covers a user command and blocks both new commands and refreshes; refreshRunning only
     * blocks a second refresh.
     */
    public boolean busy;
    public boolean resumed;
    public boolean refreshRunning;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claw);
        monitor = new GatewayManager(this, true);
        statusState = new ClawStateStore(this, 1);
        commandState = new ClawStateStore(this, 0);
        gatewayState = findViewById(R.id.claw_gateway_state);
        gatewayMetadata = findViewById(R.id.claw_gateway_metadata);
        commandStatus = findViewById(R.id.claw_command_status);
        lastFailureView = findViewById(R.id.claw_last_failure);
        recentLog = findViewById(R.id.claw_recent_log);
        start = findViewById(R.id.claw_start_button);
        stop = findViewById(R.id.claw_stop_button);
        restart = findViewById(R.id.claw_restart_button);
        clearMemory = findViewById(R.id.claw_clear_memory_button);

        start.setOnClickListener(new ClawClickListener(this, 2));
        stop.setOnClickListener(new ClawClickListener(this, 3));
        restart.setOnClickListener(new ClawClickListener(this, 4));
        clearMemory.setOnClickListener(new ClawClickListener(this, 5));
        findViewById(R.id.claw_overview_tab).setSelected(true);
        findViewById(R.id.claw_pulse_tab).setOnClickListener(new ClawClickListener(this, 6));
        findViewById(R.id.claw_tokenwatch_tab).setOnClickListener(new ClawClickListener(this, 7));
        findViewById(R.id.claw_runflow_tab).setOnClickListener(new ClawClickListener(this, 8));
        findViewById(R.id.claw_config_tab).setOnClickListener(new ClawClickListener(this, 9));
        findViewById(R.id.nav_home).setOnClickListener(new ClawClickListener(this, 10));
        findViewById(R.id.nav_chat).setOnClickListener(new ClawClickListener(this, 0));
        findViewById(R.id.nav_settings).setOnClickListener(new ClawClickListener(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        requestStatusRefresh();
        // Removing first keeps a single pending poll even if onResume runs twice without an
        // onPause between.
        mainHandler.removeCallbacks(statusPoller);
        mainHandler.postDelayed(statusPoller, POLL_MS);
    }

    @Override
    public final void onPause() {
        resumed = false;
        mainHandler.removeCallbacks(statusPoller);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Moves the serial past any generation still held by queued work before the worker is shut
        // down.
        requestSerial += 1;
        // A null token removes every pending callback and message on this handler, the poll
        // included.
        mainHandler.removeCallbacksAndMessages(null);
        monitor.release();
        // shutdownNow interrupts a running task; inside awaitCommandCompletion that surfaces as
        // CLAW_MAINTENANCE_WAIT_INTERRUPTED.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    public final void requestLifecycle(LifecycleAction action) {
        // A second tap while a command is in flight is dropped rather than queued.
        if (busy) return;

        int generation = ++requestSerial;
        // START shows the starting text, STOP the stopping text, and any other action the
        // restarting text; every button stays disabled until busy is cleared.
        setBusy(getString(action == LifecycleAction.START
                ? R.string.claw_status_starting
                : action == LifecycleAction.STOP
                ? R.string.claw_status_stopping
                : R.string.claw_status_restarting), true);

        executor.execute(new ActivityDispatchTask(this, action, generation, 2));
    }

    public final void requestStatusRefresh() {
        // Polls that arrive while a command or an earlier refresh is pending are skipped, so
        // refreshRunning must be cleared before another refresh can start.
        if (busy || refreshRunning) return;

        int generation = ++requestSerial;
        // Only the very first load, with no status and no message yet, shows the reading text and
        // disables the buttons; later polls refresh silently.
        boolean showRefreshing = lastStatus == null && lastMessage.isEmpty();
        refreshRunning = true;
        if (showRefreshing) {
            setBusy(getString(R.string.claw_status_reading), true);
        }

        executor.execute(new ClawStatusTask(this, generation, showRefreshing));
    }

    /**
     * A null or blank message becomes FLOOFCLAW_GATEWAY_UNAVAILABLE, and a long one is cut to 240
     * characters, so a 300-character message keeps its first 240.
     */
    public static String errorMessageOf(IOException error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) message = "FLOOFCLAW_GATEWAY_UNAVAILABLE";
        return message.length() > 240 ? message.substring(0, 240) : message;
    }

    // Polls the maintenance state until the given request succeeds, fails, is replaced or times out.
    public final void awaitCommandCompletion(long revision) throws IOException {
        // Math.max yields a fixed 90-second budget; at 100 ms per sleep that is roughly 900 reads.
        long deadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(Math.max(1L, 90L));
        while (true) {
            MaintenanceState state;
            // The static lock keeps this read from interleaving with any other code that takes the
            // same lock.
            synchronized (ClawStateStore.maintenanceLock) {
                state = commandState.readMaintenance();
            }
            String failure = state.failure;
            // Revision is checked before status, so a request superseded by a newer one fails even
            // if the store already shows a finished state.
            if (state.revision != revision) {
                throw new IOException("CLAW_MAINTENANCE_INTENT_CHANGED");
            }
            if (state.status == 3) return;
            // Status 4 reports the stored failure as "failure: detail", or FLOOFCLAW_CLEAR_FAILED
            // when no failure was stored.
            if (state.status == 4) {
                throw new IOException(failure.isEmpty()
                        ? "FLOOFCLAW_CLEAR_FAILED"
                        : failure + ": " + state.detail);
            }
            if (System.nanoTime() >= deadline) {
                throw new IOException("CLAW_MAINTENANCE_WAIT_TIMEOUT");
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException
                // for the caller.
                Thread.currentThread().interrupt();
                throw new IOException("CLAW_MAINTENANCE_WAIT_INTERRUPTED", e);
            }
        }
    }

    public final void showGatewayStatus(ClawStatus status) {
        // The supervision failure comes from the store, separately from status.lastFailure, and is
        // shown only when the status carries none.
        SupervisionState supervision = statusState.getSupervision();
        String failure = supervision.failure;
        String failureDetail = supervision.detail;
        boolean running = status.running;
        String output = status.recentLog;
        String lastFailure = status.lastFailure;
        String loopId = status.loopId;
        long health = status.healthCode;
        int backoff = status.restartBackoff;
        int attempt = status.restartAttempt;
        long pid = status.pid;
        SharedPreferences eventPrefs = getApplicationContext()
                .getSharedPreferences("wishware_claw_event_notifications", MODE_PRIVATE);
        String eventStateText = eventPrefs.getString("last_lifecycle_kind", "");
        ServiceState eventState = null;
        // An empty or unknown stored kind leaves eventState null, which later rules out the
        // lifecycle summary.
        if (eventStateText != null && !eventStateText.isEmpty()) {
            try {
                eventState = ServiceState.valueOf(eventStateText);
            } catch (IllegalArgumentException ignored) {
            }
        }
        long eventPid = 0L;
        boolean eventPidValid = false;
        if (eventState != null) {
            try {
                eventPid = eventPrefs.getLong("last_lifecycle_pid", 0L);
                eventPidValid = true;
            } catch (IllegalArgumentException ignored) {
                // Event preferences are advisory; malformed values do not affect status.
            }
        }
        // A running gateway matches only a STARTED event for the same pid; a stopped one matches
        // any other kind. With pid 4321, a STARTED event for 4321 matches but one for 99 does not,
        // so an old start notice is not shown for a new process.
        boolean eventMatchesState = eventPidValid
                && (running
                ? eventState == ServiceState.STARTED && eventPid == pid
                : eventState != ServiceState.STARTED);
        String lifecycleSummary = "";
        if (eventMatchesState) {
            try {
                lifecycleSummary = WishwareHelpers.buildClawEventTitle(this, eventState) + " \u00b7 "
                        + WishwareHelpers.buildClawEventDetail(
                        this,
                        eventState,
                        eventPid,
                        eventPrefs.getString("last_lifecycle_failure", ""));
            } catch (IllegalArgumentException ignored) {
                // A formatting failure just drops the summary.
                lifecycleSummary = "";
            }
        }
        // Nothing changed since the last render.
        if (lastStatus != null
                && lastStatus.running == running
                && lastStatus.pid == pid
                && lastStatus.restartAttempt == attempt
                && lastStatus.restartBackoff == backoff
                && lastStatus.healthCode == health
                && lastStatus.stale == status.stale
                && lastStatus.loopId.equals(loopId)
                && lastStatus.lastFailure.equals(lastFailure)
                && lastStatus.recentLog.equals(output)
                && failure.equals(lastFailureKind)
                && failureDetail.equals(lastFailureDetail)
                && lifecycleSummary.equals(lastLifecycleSummary)
                && lastMessage.isEmpty()) {
            // Returning here also leaves the buttons untouched, so their enabled state stays as
            // setBusy or the previous render left it.
            return;
        }

        // Caching these values makes an identical next poll return early above.
        lastStatus = status;
        lastFailureKind = failure;
        lastFailureDetail = failureDetail;
        lastLifecycleSummary = lifecycleSummary;
        lastMessage = "";
        gatewayState.setText(running
                ? R.string.claw_gateway_running
                : R.string.claw_gateway_stopped);
        gatewayState.setTextColor(getColor(running ? R.color.floof_success : R.color.floof_muted));
        String resolvedLoopId = loopId.isEmpty() ? getString(R.string.claw_gateway_no_loop) : loopId;
        // Stopped takes precedence over health; a running gateway with health code 0 is healthy,
        // and any other code needs attention.
        String healthState = !running
                ? getString(R.string.claw_health_stopped)
                : health == 0L
                ? getString(R.string.claw_health_healthy)
                : getString(R.string.claw_health_attention);
        gatewayMetadata.setText(getString(
                R.string.claw_gateway_metadata,
                healthState, pid, resolvedLoopId, attempt, backoff, health));
        // The status's own last failure takes priority; otherwise the supervision failure is
        // shown, with its detail appended only when that detail is not blank.
        if (!lastFailure.isEmpty()) {
            lastFailureView.setText(getString(R.string.claw_last_failure_value, lastFailure));
            lastFailureView.setTextColor(getColor(R.color.floof_danger));
        } else if (!failure.isEmpty()) {
            String displayFailure = failureDetail == null || failureDetail.trim().isEmpty()
                    ? failure
                    : failure + ": " + failureDetail;
            lastFailureView.setText(getString(R.string.claw_last_failure_value, displayFailure));
            lastFailureView.setTextColor(getColor(R.color.floof_danger));
        } else {
            lastFailureView.setText(R.string.claw_last_failure_none);
            lastFailureView.setTextColor(getColor(R.color.floof_muted));
        }
        // With no matching event summary, commandStatus keeps whatever text was set earlier.
        if (!lifecycleSummary.isEmpty()) {
            commandStatus.setText(lifecycleSummary);
            commandStatus.setTextColor(getColor(R.color.floof_muted));
        }
        recentLog.setText(output.isEmpty()
                ? getString(R.string.claw_log_empty)
                : output);

        // Start is offered only when stopped, stop and restart only when running, and clear memory
        // whenever no command is busy.
        start.setEnabled(!running && !busy);
        stop.setEnabled(running && !busy);
        restart.setEnabled(running && !busy);
        clearMemory.setEnabled(!busy);
    }

    public final void showFailure(String message) {
        gatewayState.setText(R.string.claw_gateway_attention);
        gatewayState.setTextColor(getColor(R.color.floof_danger));
        commandStatus.setText(message);
        commandStatus.setTextColor(getColor(R.color.floof_danger));
        lastFailureView.setText(getString(R.string.claw_last_failure_value, message));
        lastFailureView.setTextColor(getColor(R.color.floof_danger));
        // Clears busy directly and enables every button, whatever the gateway was last known to be
        // doing.
        busy = false;
        start.setEnabled(true);
        stop.setEnabled(true);
        restart.setEnabled(true);
        clearMemory.setEnabled(true);
    }

    /**
     * busy is the busy flag, not the gateway state; true disables every button.
     */
    public final void setBusy(String message, boolean busy) {
        this.busy = busy;
        start.setEnabled(!busy);
        stop.setEnabled(!busy);
        restart.setEnabled(!busy);
        clearMemory.setEnabled(!busy);
        // The message replaces the command status in the muted color whether busy is being set or
        // cleared.
        commandStatus.setText(message);
        commandStatus.setTextColor(getColor(R.color.floof_muted));
    }
}
