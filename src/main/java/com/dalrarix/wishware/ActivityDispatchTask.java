/*
 * Packs eight small jobs for the chat, claw, config, home and terminal screens into one Runnable,
 * chosen by kind, so a single class can be posted to handlers, executors or runOnUiThread. Kinds 1
 * to 3 make blocking calls and hand their outcome to the UI thread as a follow-up Runnable. Kinds
 * 0, 4 and 5 apply such outcomes on the activity and first compare their token with a counter
 * there, so stale results are dropped. The int field holds that token, a row index or a value
 * passed on.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import app.claw.ClawStatus;
import app.claw.FloofClawRunner;
import app.claw.GatewayManager;
import app.claw.LifecycleAction;
import app.claw.NamedItemList;
import app.claw.ProfileRecord;
import app.alvilia.AlviliaClient;
import com.dalrarix.wishware.terminal.MainActivity;

import java.io.IOException;

/**
 * Runnables shared by several activities, selected by {@code kind}.
 */
public final class ActivityDispatchTask implements Runnable {
    /**
     * Selects the branch in run; any value not matched by cases 0 to 6 reaches the terminal write
     * in the default branch.
     */
    public final int kind;
    public final Activity activity;
    /**
     * Holds a request token for kinds 0 and 2 to 5, compared with gatewaySeq or requestCounter or
     * handed to the UI follow-up. It is a row index for kind 1 and the default branch, and kind 6
     * passes it to onBackgroundResult unchanged.
     */
    public final int expectedPause;
    /**
     * Cast to a different type by each kind: ClawStatus, AlviliaClient, LifecycleAction, String or
     * NamedItemList.
     */
    public final Object payload;

    /**
     * Takes the int before the payload; the constructor at the end takes them in the opposite
     * order, and both fill the same fields.
     */
    public ActivityDispatchTask(Activity activity, int expected, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.expectedPause = expected;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Applies a gateway status to the chat screen's state and send button.
            case 0: {
                final ChatActivity a = (ChatActivity) activity;
                final ClawStatus payload = (ClawStatus) this.payload;
                // Drop results that belong to an earlier resume or a closing screen.
                if (expectedPause != a.gatewaySeq || a.isFinishing() || a.isDestroyed()) {
                    return;
                }
                // A null status and a running but unhealthy gateway both give state 4; a stopped
                // one gives 3 and a healthy one 2.
                if (payload == null) {
                    a.gatewayState = 4;
                } else if (payload.isHealthy()) {
                    a.gatewayState = 2;
                } else if (!payload.running) {
                    a.gatewayState = 3;
                } else {
                    a.gatewayState = 4;
                }
                a.updateSendButton();
                return;
            }
            // Fetches the mana balance with a blocking call. Either the balance or the IOException
            // is posted, with the same index, to the activity's main handler.
            case 1: {
                final ChatActivity a = (ChatActivity) activity;
                final AlviliaClient client = (AlviliaClient) payload;
                final int index = expectedPause;
                final Handler main = a.mainHandler;
                try {
                    final long balance = client.fetchBalance().balance;
                    main.post(new ChatManaBalanceUpdater(a, index, balance));
                } catch (final IOException e) {
                    main.post(new DispatchRunnable(a, index, e, client, 0));
                }
                return;
            }
            // Sends the lifecycle action through the supervisor service and waits for the gateway
            // to settle. The resulting status, or an error text, is passed with the same token to
            // the UI thread.
            case 2: {
                final ClawActivity a = (ClawActivity) activity;
                final LifecycleAction action = (LifecycleAction) payload;
                final int token = expectedPause;
                try {
                    // The baseline is read before the command is sent, so awaitGatewayState can
                    // compare against the pid from before the action.
                    final ClawStatus baseline = a.monitor.currentStatus();
                    // sendCommand returns the supervision revision that awaitGatewayState watches.
                    final long revision = ClawSupervisorService.sendCommand(a, action);
                    final ClawStatus updated =
                            a.monitor.awaitGatewayState(action, baseline.pid, revision);
                    // Kind 0 of ClawStatusUpdate receives the awaited status; failures go instead
                    // to ClawTextUpdateTask kind 1 with a readable message.
                    a.runOnUiThread(new ClawStatusUpdate(a, token, updated, 0));
                } catch (final IOException error) {
                    final String message = ClawActivity.errorMessageOf(error);
                    a.runOnUiThread(new ClawTextUpdateTask(a, token, message, 1));
                }
                return;
            }
            // Loads config in three blocking steps: apply configSource to the store, take a
            // snapshot, and fetch gateway status from a new GatewayManager. The results go
            // together with the name and token to ConfigLoadedUpdater on the UI thread. An
            // IOException in any step is reported through ConfigErrorReporter kind 1 instead.
            case 3: {
                final ClawConfigActivity a = (ClawConfigActivity) activity;
                final int token = expectedPause;
                final String name = (String) payload;
                try {
                    final FloofClawRunner loaded = a.configStore.applySnapshot(a.configSource);
                    final NamedItemList source = a.configStore.snapshot();
                    final GatewayManager gatewayManager =
                            new GatewayManager(a.getApplicationContext(), true);
                    final ClawStatus status = gatewayManager.fetchStatus();
                    a.runOnUiThread(new ConfigLoadedUpdater(a, token, source, name, loaded, status));
                } catch (final IOException error) {
                    a.runOnUiThread(new ConfigErrorReporter(a, token, error, 1));
                }
                return;
            }
            // Applies a new config source list on the UI thread. It is ignored once the screen is
            // destroyed or a newer request has changed requestCounter.
            case 4: {
                final ClawConfigActivity a = (ClawConfigActivity) activity;
                final int token = expectedPause;
                final NamedItemList source = (NamedItemList) payload;
                if (a.destroyed || token != a.requestCounter) {
                    return;
                }
                a.configSource = source;
                // Keep the previously selected file if it still exists, else fall back to the base config.
                final ProfileRecord previous = a.configFile;
                final String previousName =
                        previous == null ? "floofclaw_config.json" : previous.sourceName;
                // If the previously chosen file has been removed, findByName gives null and the
                // base config is selected. If that is absent too, configFile stays null.
                a.configFile = a.configSource.findByName(previousName);
                if (a.configFile == null) {
                    a.configFile = a.configSource.findByName("floofclaw_config.json");
                }
                a.busy = false;
                a.renderForm();
                a.setBusy(a.getString(R.string.config_ready), false);
                return;
            }
            // Reports a finished restart by hiding the restart button and showing the new gateway
            // pid. Stale tokens are dropped, as in kind 4.
            case 5: {
                final ClawConfigActivity a = (ClawConfigActivity) activity;
                final int token = expectedPause;
                final ClawStatus state = (ClawStatus) payload;
                if (a.destroyed || token != a.requestCounter) {
                    return;
                }
                a.restartButton.setVisibility(View.GONE);
                a.setBusy(
                        a.getString(R.string.config_restarted, state.pid),
                        false
                );
                return;
            }
            // Delegates to the home screen with the result text and the int.
            case 6:
                WishwareActivity.onBackgroundResult((WishwareActivity) activity, (String) payload, expectedPause);
                return;
            // Writes payload text to the terminal session at row index expectedPause; nothing is
            // reported back.
            default: {
                final MainActivity a = (MainActivity) activity;
                final String text = (String) payload;
                final int index = expectedPause;
                try {
                    a.session.sendInput(index, text);
                } catch (final IOException e) {
                    // Write errors are ignored.
                }
                return;
            }
        }
    }

    /**
     * Same fields as the first constructor, with the payload taken before the int.
     */
    public ActivityDispatchTask(Activity activity, Object payload, int expected, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.expectedPause = expected;
    }
}
