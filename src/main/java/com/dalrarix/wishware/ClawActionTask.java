/*
 * Runs one supervisor action on a worker thread, choosing the branch from the action string.
 * Start, stop and restart go to gateway reconciliation with the token. Install reconciliation and
 * event publication are delegated to the service, and any unmatched action, including null, falls
 * back to a reconcile driven by the repair flag. The memory-clear branch first re-reads
 * maintenance state under the maintenance lock. It then stops the gateway and checks that it
 * stopped, runs the clear command, optionally restarts the gateway, and records success or failure
 * against the expected maintenance revision.
 */
package com.dalrarix.wishware;

import android.content.Intent;
import android.util.Log;

import app.claw.ClawStateStore;
import app.claw.ClawStatus;
import app.claw.EventPublisher;
import app.claw.LifecycleAction;
import app.claw.MaintenanceState;
import app.claw.SupervisionState;
import app.dispatch.JsonParser;

import java.io.IOException;
import java.util.Arrays;

public final class ClawActionTask implements Runnable {
    public final ClawSupervisorService service;
    public final String action;
    /**
     * Passed as the revision to reconcileGateway by the start, stop and restart branches only.
     */
    public final long token;
    /**
     * Read only by the fallback reconcile at the end of run.
     */
    public final boolean repairRequested;
    /**
     * The revision of the maintenance request this task was queued for; the clear branch proceeds
     * only if the stored state still carries it.
     */
    public final long maintenanceRevision;
    /**
     * Read only by the event-publication branch.
     */
    public final Intent intent;

    public ClawActionTask(ClawSupervisorService service, String action, long token, boolean repairRequested, long maintenanceRevision, Intent intent) {
        this.service = service;
        this.action = action;
        this.token = token;
        this.repairRequested = repairRequested;
        this.maintenanceRevision = maintenanceRevision;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if ("com.dalrarix.wishware.action.CLAW_START".equals(this.action)) {
            this.service.reconcileGateway(LifecycleAction.START, this.token);
            return;
        }
        if ("com.dalrarix.wishware.action.CLAW_STOP".equals(this.action)) {
            this.service.reconcileGateway(LifecycleAction.STOP, this.token);
            return;
        }
        if ("com.dalrarix.wishware.action.CLAW_RESTART".equals(this.action)) {
            this.service.reconcileGateway(LifecycleAction.RESTART, this.token);
            return;
        }
        if ("com.dalrarix.wishware.action.CLAW_CLEAR_MEMORY".equals(this.action)) {
            long expectedRevision = this.maintenanceRevision;
            MaintenanceState maintenance;
            // Reading under the shared lock gives a consistent snapshot of the revision and status
            // that other writers store.
            synchronized (ClawStateStore.maintenanceLock) {
                maintenance = this.service.maintenanceStore.readMaintenance();
            }
            // Only act on the pending clear request of this revision.
            if (maintenance.revision != expectedRevision
                    || maintenance.status != 2) {
                return;
            }
            // Captured before any work, so both the success and failure paths know whether the
            // gateway must be brought back afterwards.
            boolean restoreGateway = maintenance.restoreRunning;
            try {
                ClawStatus gatewayStatus = this.service.gatewayProbe.fetchStatus();
                // Records a new supervision state with code 2 before stopping, so observers see
                // why the gateway goes down; its revision is reused by the detail update below.
                SupervisionState clearingState = this.service.supervisionStore.bumpRevision(
                        2, "stop before deleting FloofClaw memory");
                if (gatewayStatus.running) {
                    gatewayStatus = this.service.gatewayProbe.execute(LifecycleAction.STOP);
                }
                // If the gateway still reports running after the stop, the task throws, so the
                // clear command does not run against a running gateway.
                if (gatewayStatus.running) {
                    throw new IOException("CLAW_GATEWAY_STOP_UNVERIFIED");
                }
                this.service.supervisionStore.updateDetail(
                        clearingState.revision, "gateway stopped for FloofClaw memory deletion");

                // The result's pos field is the success test: any non-zero value is treated as a
                // failed clear.
                JsonParser result = this.service.sessionHandle.run(
                        Arrays.asList("clear", "--yes"), null, 30L, 1024 * 1024);
                if (result.pos != 0) {
                    String output = result.text.trim();
                    // Output is trimmed and cut to 240 characters for the message. For example,
                    // 500 characters of output keep only the first 240, and empty output gives the
                    // bare code with no suffix.
                    if (output.length() > 240) {
                        output = output.substring(0, 240);
                    }
                    throw new IOException(output.isEmpty()
                            ? "FLOOFCLAW_CLEAR_FAILED" : "FLOOFCLAW_CLEAR_FAILED: " + output);
                }
                // The restore bumps to a new supervision revision and shows its notification
                // before starting. An unhealthy start throws and is then handled by the same
                // failure path as the other errors.
                if (restoreGateway) {
                    SupervisionState restoreState = this.service.supervisionStore.bumpRevision(
                            1, "restore gateway after deleting FloofClaw memory");
                    this.service.showNotification(restoreState);
                    gatewayStatus = this.service.gatewayProbe.execute(LifecycleAction.START);
                    if (!ClawSupervisorService.isHealthy(gatewayStatus)) {
                        throw new IOException("CLAW_GATEWAY_HEALTH_INVALID");
                    }
                    this.service.showIfActive(this.service.supervisionStore.recordObservedRunning(
                            restoreState.revision, gatewayStatus.pid, "gateway restored after FloofClaw memory deletion"));
                }
                // Status 3 with an empty code marks this revision as done, and the detail text
                // records whether the gateway came back.
                this.service.maintenanceStore.updateMaintenance(expectedRevision,
                        3, "",
                        restoreGateway ? "memory cleared and gateway restored" : "memory cleared while gateway remained stopped");
                // With no gateway to restore, supervision is stopped after a successful clear.
                if (!restoreGateway) {
                    this.service.stopSupervision();
                }
            } catch (IOException error) {
                // Each failure step below is guarded on its own, so an error while recording state
                // does not skip the restart or the stop that follows.
                String errorCode = ClawSupervisorService.errorCodeOf(error);
                // Stays 0 unless a restore revision was actually recorded, and 0 means no start is
                // attempted below.
                long restoreRevision = 0L;
                try {
                    if (restoreGateway) {
                        SupervisionState restoreState = this.service.supervisionStore.bumpRevision(
                                1, "restore gateway after failed memory deletion");
                        restoreRevision = restoreState.revision;
                        this.service.showNotification(restoreState);
                    }
                } catch (Exception restoreError) {
                    Log.e("Wishware", "CLAW_MAINTENANCE_RESTORE_INTENT_FAILED", restoreError);
                }
                try {
                    String message = ClawSupervisorService.messageOf(error);
                    // Only well-formed error codes are stored.
                    String trimmedCode = errorCode.trim();
                    // A code is kept only if it is 3 to 96 characters: an uppercase letter
                    // followed by uppercase letters, digits or underscores.
                    // CLAW_GATEWAY_STOP_UNVERIFIED is kept, while a lowercase or two-character
                    // code is stored as empty.
                    String storedCode = trimmedCode.matches("[A-Z][A-Z0-9_]{2,95}") ? trimmedCode : "";
                    // Status 4 records the failure against the same expected revision.
                    this.service.maintenanceStore.updateMaintenance(expectedRevision,
                            4, storedCode, message);
                } catch (Exception writeError) {
                    Log.e("Wishware", "CLAW_MAINTENANCE_STATE_WRITE_FAILED", writeError);
                }
                // Restarts through reconciliation only when the restore revision was written;
                // without a restore, supervision is stopped as in the success path.
                if (restoreGateway) {
                    if (restoreRevision > 0L) {
                        this.service.reconcileGateway(LifecycleAction.START, restoreRevision);
                    }
                } else {
                    this.service.stopSupervision();
                }
            }
            return;
        }
        if ("com.dalrarix.wishware.action.RECONCILE_INSTALL".equals(this.action)) {
            this.service.reconcileInstallState();
            return;
        }
        if ("com.dalrarix.wishware.action.PUBLISH_EVENT".equals(this.action)) {
            try {
                // Publication errors are logged and swallowed, so the task still completes.
                EventPublisher.publishFromIntent(this.service.sessionHandle, this.intent);
            } catch (IOException | RuntimeException error) {
                Log.e("Wishware", "FLOOFCLAW_EVENT_PUBLICATION_FAILED", error);
            }
            return;
        }
        // The fallback for any other action; a null action also reaches this line, because each
        // comparison is called on the literal.
        this.service.reconcileSafely(this.repairRequested);
    }
}
