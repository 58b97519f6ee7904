/*
 * Checks the runtime's operations ledger for a codex build request with a given correlation id,
 * and starts sign-in when the build cannot be authorized. Mode 0 resolves the runtime home,
 * validates the id and scans the ledger, giving up silently on any error. When a match is found it
 * tracks a "build.requested" event. If no valid Alvilia key is held, it posts a mode 1 watcher to
 * the main handler, which opens the login screen once per id.
 */
package com.dalrarix.wishware;

import app.analytics.EventQueue;
import app.claw.RuntimeDeployer;
import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;
import app.alvilia.AlviliaClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public final class OperationWatcher implements Runnable {

    public final int mode;
    public final ChatActivity activity;
    public final String corrId;

    public OperationWatcher(int mode, ChatActivity activity, String corrId) {
        this.mode = mode;
        this.activity = activity;
        this.corrId = corrId;
    }

    @Override
    public final void run() {
        if (mode != 0) {
            promptSignIn();
            return;
        }
        File home;
        try {
            // A RuntimeException while resolving the home directory ends the check silently.
            home = RuntimeDeployer.fclawHome(activity);
        } catch (RuntimeException deployFailed) {
            return;
        }
        // The id must be 3 to 160 letters, digits, dots, underscores, colons or hyphens, so "ab"
        // and ids with spaces are ignored.
        if (corrId == null || !corrId.matches("[A-Za-z0-9._:-]{3,160}")) return;

        File ledger = new File(home, "workspace/memory/state/operations.json");
        // Only a regular file that is not a symbolic link is read.
        if (!ledger.isFile() || Files.isSymbolicLink(ledger.toPath())) return;

        // Looks for a codex build operation recorded under this correlation id.
        boolean foundBuildRequest = false;
        try {
            Object root = RuntimeDeployer.parseJson(RuntimeDeployer.readHandoffOperations(ledger));
            Map rootMap = RuntimeDeployer.asObject(root, "operations root");
            Object operationsRaw = rootMap.get("operations");
            for (Object entry : RuntimeDeployer.asList(operationsRaw, "operations")) {
                Map operation = RuntimeDeployer.asObject(entry, "operation");
                Object action = operation.get("action");
                Object ref = operation.get("ref");
                // An entry counts only when its action is exactly "manage_blackwall_codex" and its
                // `ref` is a map whose `corr_id` equals this id.
                if (action instanceof String
                        && "manage_blackwall_codex".equals(action)
                        && ref instanceof Map) {
                    Map opRef = RuntimeDeployer.asObject(ref, "operation ref");
                    if (corrId.equals(opRef.get("corr_id"))) {
                        foundBuildRequest = true;
                        break;
                    }
                }
            }
        } catch (IOException | RuntimeException parseFailed) {
            return;
        }
        if (!foundBuildRequest) return;

        // The event is tracked only when `markSeen` returns true for "build.requested:" plus the
        // id.
        if (EventQueue.getInstance().markSeen("build.requested:" + corrId)) {
            EventQueue.getInstance().trackEvent("build.requested", "unknown");
        }

        AlviliaClient alvilia = new AlviliaClient(activity);
        if (!alvilia.hasValidKey()) {
            // The sign-in prompt is posted to the main handler as mode 1 with the same id.
            activity.mainHandler.post(new OperationWatcher(1, activity, corrId));
        }
    }

    private void promptSignIn() {
        // No prompt is shown unless the activity is resumed and alive, or when this id was the
        // last one prompted.
        if (!activity.resumed || activity.isFinishing()
                || activity.isDestroyed() || corrId.equals(activity.lastDeliveryId)) {
            return;
        }
        // Storing the id suppresses another prompt for the same id until lastDeliveryId changes.
        activity.lastDeliveryId = corrId;
        EventQueue.getInstance().trackEvent("build.blocked.auth", "alvilia");
        AlviliaLoginActivity.startLogin(activity);
    }

}
