/*
 * Runs one of eight small jobs, chosen by `mode`, from four untyped slots whose meaning depends on
 * that mode. Each job casts the slots back to the types its creator stored. Mode 0 fetches the
 * mana balance, publishes it as a chat event and posts a `ManaBalanceUpdater` to the main handler.
 * Mode 1 applies transcribed voice text to the chat transcript. Mode 3 loads an asset and hands
 * the result to the UI thread as a mode 4 task. The remaining modes report a launch failure or
 * forward app launches to the host activities.
 */
package com.dalrarix.wishware;

import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import app.assets.CoreAsset;
import chat.ChatMessage;
import app.claw.EventPublisher;
import com.dalrarix.wishware.terminal.MainActivity;
import app.alvilia.BalanceSnapshot;
import app.alvilia.AlviliaClient;
import app.ui.AppInstallCallback;
import app.ui.StatusRefreshTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {

    /**
     * Modes 0 to 6 each have a case; any other value, such as 7, runs `launchAppEntry`.
     */
    public final int mode;
    /**
     * The four slots hold different types per mode; a slot of the wrong type fails with a
     * ClassCastException only when `run` reaches the cast.
     */
    public final Object target;
    public final Object requestId;
    public final Object extra;
    public final Object payload;

    /**
     * Always builds a mode 5 task, putting the host in `target` and the callback in `payload`,
     * where `reportLaunchFailure` reads them.
     */
    public BackgroundTask(MainActivity host, AppInstallCallback callback, String requestId, String detail) {
        mode = 5;
        target = host;
        payload = callback;
        this.requestId = requestId;
        extra = detail;
    }

    public BackgroundTask(Object target, Object requestId, Object extra, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.requestId = requestId;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                publishBalanceEvent();
                break;
            case 1:
                applyTranscribedText();
                break;
            case 2:
                launchInstalledApp();
                break;
            case 3:
                loadAsset();
                break;
            case 4:
                finishAssetLoad();
                break;
            case 5:
                reportLaunchFailure();
                break;
            case 6:
                launchInstalledAppEntry();
                break;
            default:
                launchAppEntry();
                break;
        }
    }

    // Publishes the result of a balance check as a chat event, then updates the UI.
    private void publishBalanceEvent() {
        // Expects `target` to be a ChatActivity, `extra` the provider failure text and `payload`
        // the session id.
        ChatActivity activity = (ChatActivity) target;
        String requestId = (String) this.requestId;
        String providerFailure = (String) extra;
        String sessionId = (String) payload;

        IOException balanceError;
        BalanceSnapshot serverBalance = null;
        AlviliaClient manaClient = new AlviliaClient(activity);
        try {
            if (Boolean.parseBoolean("false")) {
                throw new IOException();
            }
            serverBalance = manaClient.fetchBalance();
            balanceError = null;
        } catch (IOException fetchError) {
            balanceError = fetchError;
        } catch (RuntimeException remoteError) {
            balanceError = new IOException("ALVILIA_BALANCE_FAILED", remoteError);
        }
        boolean publishedObservation = false;
        try {
            JSONObject observation = new JSONObject();
            observation.put("request_id", requestId);
            observation.put("provider_failure", providerFailure);
            // Reports "available" only when the fetch returned a snapshot, and the `balance` key
            // is added only then.
            observation.put("balance_status", serverBalance == null ? "unavailable" : "available");
            if (serverBalance != null) {
                observation.put("balance", serverBalance.balance);
            }
            JSONObject transport = new JSONObject();
            transport.put("client_id", "ws-main");
            transport.put("session_id", sessionId);
            transport.put("corr_id", requestId);
            transport.put("ctx_id", "chat_main");
            // The topic is built from the session id, so session "s1" publishes to
            // "chat:ws:s1:chat_main".
            EventPublisher.publishObservedEvent(activity, "chat:ws:" + sessionId + ":chat_main", transport, observation);
            publishedObservation = true;
        } catch (IOException | JSONException | RuntimeException publicationError) {
            Log.e("Wishware", "WISHWARE_MANA_EVENT_PUBLICATION_FAILED", publicationError);
            publishedObservation = false;
        }
        // The flag becomes `alreadyUpdated` and the request id becomes `statusKey`, so a failed
        // publication makes the updater call `markRetryFailed` for this request.
        activity.mainHandler.post(new ManaBalanceUpdater(activity, serverBalance, balanceError, manaClient,
                publishedObservation, requestId));
    }

    /**
     * Places transcribed text under a client id in one of three ways: skip it if a message already
     * has that delivery id, overwrite a reusable message of the same conversation, or append a new
     * state 4 message.
     */
    private void applyTranscribedText() {
        ChatVoiceDialog host = (ChatVoiceDialog) target;
        String conversationId = (String) requestId;
        String expectedClientId = (String) extra;
        String transcribedText = (String) payload;

        ArrayList<ChatMessage> transcript = host.activity.items;
        // An id that fails `isSafeId` becomes empty and is rejected by the check below.
        String resolvedClientId = ChatActivity.isSafeId(expectedClientId)
                ? expectedClientId
                : "";
        // Null, empty or over-12000-character text is dropped silently, with no UI change.
        if (resolvedClientId.isEmpty() || transcribedText == null
                || transcribedText.isEmpty()
                || transcribedText.length() > 12000) {
            return;
        }

        ChatMessage targetMessage = null;
        // A message already carrying this delivery id means the text has been applied, so only the
        // delivery cursor is saved and no duplicate is added.
        for (ChatMessage item : transcript) {
            if (resolvedClientId.equals(item.deliveryId)) {
                targetMessage = item;
                break;
            }
        }
        if (targetMessage != null) {
            host.activity.saveDeliveryCursor(resolvedClientId);
            return;
        }

        // A message of the same conversation is reused unless it is in state 1, 4 or 6.
        if (ChatActivity.isSafeId(conversationId)) {
            for (ChatMessage item : transcript) {
                if (!conversationId.equals(item.requestId)) {
                    continue;
                }
                int state = item.state;
                if (state == 1 || state == 4 || state == 6) {
                    continue;
                }
                // For example, a message in state 5 with `outboundState` 5 and detail
                // "PROVIDER_ERROR" keeps state 5 and its detail and gets action 3. It also skips
                // the outbound, balance and delivery calls. Any other reusable message becomes
                // state 4 with action 1 and an empty detail.
                boolean providerFailed = state == 5
                        && item.outboundState == 5
                        && "PROVIDER_ERROR".equals(item.detail);
                item.state = providerFailed ? 5 : 4;
                item.text = transcribedText;
                if (!providerFailed) {
                    item.detail = "";
                }
                item.action = providerFailed ? 3 : 1;
                item.deliveryId = resolvedClientId;
                if (!providerFailed) {
                    host.activity.setOutboundState(4, conversationId);
                }
                host.activity.saveDeliveryCursor(resolvedClientId);
                host.activity.refreshList(false);
                if (!providerFailed) {
                    host.activity.refreshManaBalance();
                    host.activity.handleDelivery(conversationId);
                }
                // Only the first eligible message, in transcript order, is updated.
                return;
            }
        }

        // Appended when nothing matched; an unsafe conversation id is stored as "", and
        // `trimTranscript` runs after the add.
        transcript.add(new ChatMessage(4, transcribedText, "", 1, resolvedClientId,
                ChatActivity.isSafeId(conversationId) ? conversationId : "", 4));
        host.activity.trimTranscript();
        host.activity.saveDeliveryCursor(resolvedClientId);
        host.activity.refreshList(false);
        host.activity.refreshManaBalance();
        host.activity.handleDelivery(conversationId);
    }

    private void launchInstalledApp() {
        HomeInstallListener homeInstallListener = (HomeInstallListener) target;
        String requestId = (String) this.requestId;
        String appEntryId = (String) extra;
        Intent launchIntent = (Intent) payload;

        // Hands the launch to the static helper with the listener's activity.
        WishwareActivity.launchInstalledAppStatic(homeInstallListener.activity,
                requestId, appEntryId, launchIntent);
    }

    private void loadAsset() {
        MainActivity host = (MainActivity) target;
        String surfaceId = (String) requestId;
        Button installButton = (Button) extra;
        StatusRefreshTask statusRefreshTask = (StatusRefreshTask) payload;

        // Runs on whichever thread invokes `run`, then moves to the UI thread as mode 4 with the
        // slots shifted: button to `requestId`, refresh task to `extra`, asset to `payload`.
        CoreAsset remote = host.remoteAccess.saveAuthorizedKeys(surfaceId);
        host.runOnUiThread(new BackgroundTask(host, installButton, statusRefreshTask, remote, 4));
    }

    private void finishAssetLoad() {
        MainActivity host = (MainActivity) target;
        Button button = (Button) requestId;
        StatusRefreshTask task = (StatusRefreshTask) extra;
        CoreAsset asset = (CoreAsset) payload;

        // Re-enables the button before running the refresh task and passing the asset's path to
        // `showError`.
        button.setEnabled(true);
        task.run();
        host.showError(asset.assetPath);
    }

    private void reportLaunchFailure() {
        MainActivity host = (MainActivity) target;
        AppInstallCallback callback = (AppInstallCallback) payload;
        String requestId = (String) this.requestId;
        String detail = (String) extra;

        AtomicBoolean inFlight = host.launchInFlight;
        try {
            callback.reportLaunchFailure(requestId, detail);
        } catch (IOException e) {
            Log.e("Wishware", "WISHWARE_LAUNCH_FAILURE_REPORT_FAILED", e);
        } finally {
            // Clearing the flag in `finally` releases it whether the report succeeds, throws
            // IOException or throws anything else.
            inFlight.set(false);
        }
    }

    private void launchInstalledAppEntry() {
        AppInstallCallback callback = (AppInstallCallback) target;
        String requestId = (String) this.requestId;
        String appEntryId = (String) extra;
        Intent launchIntent = (Intent) payload;

        MainActivity host = callback.activity;
        // Mode 6 labels the launch "Installed app" and attaches a mode 2 callback.
        host.launchActivity(requestId, appEntryId, launchIntent, "Installed app",
                new AppInstallCallback(host, 2));
    }

    private void launchAppEntry() {
        AppInstallCallback callback = (AppInstallCallback) target;
        String requestId = (String) this.requestId;
        String appEntryId = (String) extra;
        Intent launchIntent = (Intent) payload;

        MainActivity host = callback.activity;
        // The default case labels it "App" and attaches a mode 3 callback.
        host.launchActivity(requestId, appEntryId, launchIntent, "App",
                new AppInstallCallback(host, 3));
    }

}
