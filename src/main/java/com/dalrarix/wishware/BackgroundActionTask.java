/*
 * Bundles eleven jobs behind one Runnable, chosen by kind, with owner, payload and extra cast
 * differently in each branch. Kind 0 redraws the chat build footer from the record that
 * ChatBuildTask kind 0 found. Kind 1 switches traffic mode for a broadcast and must finish its
 * PendingResult. Kind 5 completes a login code exchange and posts each outcome to the UI thread.
 * Kinds 8 and the default make a blocking call and hand the result to the UI thread. The remaining
 * kinds pass their fields straight to static helpers or apply a settings result.
 */
package com.dalrarix.wishware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import app.analytics.EventQueue;
import app.assets.CoreAsset;
import app.claw.AppInstallRecord;
import app.claw.RuntimeDeployer;
import app.dispatch.DeliveryCursor;
import app.alvilia.ManaWellState;
import app.alvilia.AlviliaClient;
import app.alvilia.AlviliaLoginRunnable;
import app.alvilia.ViewUpdateRunnable;
import app.ui.RemoteAccessStarter;
import app.ui.StatusRefreshTask;
import app.ui.TerminalAction;
import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;
import com.dalrarix.wishware.terminal.ExternalSessionIntentReceiver;
import com.dalrarix.wishware.terminal.MainActivity;

import java.io.File;
import java.io.IOException;

/**
 * Runnables shared by several components, selected by {@code kind}.
 */
public final class BackgroundActionTask implements Runnable {
    /**
     * The transcription constructor fixes this at 10, which no case matches, so it runs the
     * default branch.
     */
    public final int kind;
    public final Object owner;
    public final Object extra;
    public final Object payload;

    /**
     * Builds the transcription job, with audio in extra and the option string in payload.
     */
    public BackgroundActionTask(MainActivity activity, File audio, String option) {
        kind = 10;
        owner = activity;
        this.extra = audio;
        this.payload = option;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Runs on the UI thread after ChatBuildTask kind 0. Payload is the newest active build
            // or null, and extra is its ops log directory or null.
            case 0: {
                final ChatActivity a = (ChatActivity) owner;
                final AppInstallRecord build = (AppInstallRecord) payload;
                final File opsLogDir = (File) extra;
                final ChatBuildTask rotator = a.buildPhraseRotator;
                final Handler main = a.mainHandler;
                // Only update the footer while it exists and the screen is resumed.
                final boolean footerReady =
                        a.buildFooter != null && a.resumed;
                if (!footerReady) {
                    return;
                }
                // Tear down any previous watcher before wiring a new one.
                if (a.opsObserver != null) {
                    a.opsObserver.stopWatching();
                    a.opsObserver = null;
                }
                // Cancels a pending phrase rotation before the footer is redrawn; it is posted
                // again below only for a build that is still running.
                main.removeCallbacks(rotator);
                // With no active build, the footer is hidden and tailing stops.
                if (build == null) {
                    a.tailEnabled = false;
                    a.buildFooter.setVisibility(View.GONE);
                    return;
                }
                // Name and status for the footer line.
                final String appId = build.appId.isEmpty()
                        ? a.getString(R.string.chat_build_footer_fallback_name)
                        : build.appId;
                final String status = build.statusLabel();
                a.buildFooter.setVisibility(View.VISIBLE);
                if ("Building".equals(status)) {
                    // Start the live tail — watch the build log JSONL for new entries.
                    if (a.opsObserver != null) {
                        a.opsObserver.stopWatching();
                        a.opsObserver = null;
                    }
                    if (opsLogDir != null && opsLogDir.isDirectory()) {
                        // The log file is stdout.jsonl inside the directory that ChatFileObserver
                        // kind 2 watches.
                        a.logFile = new File(opsLogDir, "stdout.jsonl");
                        a.opsObserver = new ChatFileObserver(2, a, opsLogDir.getAbsolutePath());
                        a.opsObserver.startWatching();
                    } else {
                        a.logFile = null;
                    }
                    // If tailing was already on and a phrase is showing, the next rotation waits
                    // 3000 ms. On the first pass into Building, a phrase is picked at once.
                    if (a.tailEnabled && !a.lastBuildPhrase.isEmpty()) {
                        main.postDelayed(rotator, 3000L);
                    } else {
                        a.rotateBuildPhrase();
                    }
                    a.tailEnabled = true;
                    // The preview is filled at once instead of waiting for the first file event;
                    // it reads nothing until tailEnabled is set.
                    a.refreshTailPreview();
                    a.buildTailView.setVisibility(View.VISIBLE);
                } else {
                    a.tailEnabled = false;
                    a.logFile = null;
                    a.buildTailView.setVisibility(View.GONE);
                    a.shouldShowInlineAction = false;
                    if ("Ready to install".equals(status)) {
                        a.buildPhraseView.setText(
                                a.getString(R.string.chat_build_footer_ready, appId)
                        );
                    } else if ("Installed".equals(status)) {
                        a.buildPhraseView.setText(
                                a.getString(R.string.chat_build_footer_installed, appId)
                        );
                    } else if (new AlviliaClient(a).usesAlviliaRoute()) {
                        a.shouldShowInlineAction = true;
                        a.buildPhraseView.setText(
                                a.getString(R.string.chat_build_footer_needs_mana, appId)
                        );
                    } else {
                        a.buildPhraseView.setText(
                                a.getString(R.string.chat_build_footer_failed, appId)
                        );
                    }
                }
                return;
            }
            // Handles a broadcast by setting the traffic mode, refreshing model profiles and
            // restarting the gateway if enabled. It answers with code 0 and a mode description, or
            // code 1 and an error. The finally block finishes the PendingResult on every path,
            // including failures.
            case 1: {
                final Context context = (Context) owner;
                final String mode = (String) payload;
                final BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) extra;
                try {
                    RuntimeDeployer.setTrafficMode(context, mode);
                    RuntimeDeployer.refreshModelProfiles(context);
                    TrafficModeReceiver.restartGatewayIfEnabled(context);
                    result.setResultCode(0);
                    result.setResultData(RuntimeDeployer.describeTrafficMode(context));
                } catch (IOException | RuntimeException e) {
                    result.setResultCode(1);
                    // The pattern asks for an upper-case letter followed by 2 to 63 upper-case
                    // letters, digits or underscores. For example, the message INVALID_MODE gives
                    // error=INVALID_MODE, while an IOException with the message bad mode, or with
                    // a null message, gives error=IOException.
                    final String message = e.getMessage();
                    // Report the message only when it is an error code, otherwise the exception type.
                    result.setResultData("error="
                            .concat(message == null || !message.matches("[A-Z][A-Z0-9_]{2,63}")
                            ? e.getClass().getSimpleName() : message));
                } finally {
                    result.finish();
                }
                return;
            }
            // Kinds 2 to 4 forward payload and extra to static helpers on the home screen.
            case 2:
                WishwareActivity.showManaWell((WishwareActivity) owner, (ManaWellState) payload, (ManaWellState) extra);
                return;
            case 3:
                WishwareActivity.launchResolved((WishwareActivity) owner, (String) payload, (ComponentName) extra);
                return;
            case 4:
                WishwareActivity.showTextPair((WishwareActivity) owner, (String) payload, (String) extra);
                return;
            // Completes sign-in: exchange the code and verifier, store the credential and an
            // optional flooflytics id, then fetch the balance. clearLoginState runs on the
            // exchange-failure, save-failure and success paths, and each outcome is also logged as
            // an auth event.
            case 5: {
                final AlviliaLoginActivity a = (AlviliaLoginActivity) owner;
                final String code = (String) payload;
                final String verifier = (String) extra;
                DeliveryCursor exchange;
                try {
                    exchange = a.exchangeCode(code, verifier);
                } catch (IOException e) {
                    a.clearLoginState();
                    EventQueue.getInstance().trackEvent("auth.failed", "exchange_failed");
                    // AlviliaLoginRunnable modes as used here: 0 means the exchange failed, 1
                    // means sign-in expired during the balance fetch, 2 means another balance
                    // error, and 3 means saving the credential failed.
                    a.runOnUiThread(new AlviliaLoginRunnable(a, 0));
                    return;
                }
                try {
                    final AlviliaClient client = new AlviliaClient(a);
                    client.saveCredential(exchange.credential);
                    final String rawId = exchange.flooflyticsId;
                    String flooflyticsId = "";
                    final String trimmed = rawId.trim();
                    // Only a trimmed id of fl_ followed by 10 to 64 letters or digits is kept, so
                    // " fl_abc123XYZ9 " is stored as fl_abc123XYZ9. Anything else leaves the
                    // editor empty, and the stored id is left as it was.
                    if (trimmed.matches("fl_[A-Za-z0-9]{10,64}")) {
                        flooflyticsId = trimmed;
                    }
                    final SharedPreferences.Editor editor = client.context
                            .getSharedPreferences("wishware_alvilia_profile", Context.MODE_PRIVATE)
                            .edit();
                    if (!flooflyticsId.isEmpty()) {
                        editor.putString("flooflytics_id", flooflyticsId);
                    }
                    editor.apply();
                    a.clearLoginState();
                    EventQueue.getInstance().trackEvent("auth.succeeded", "alvilia");
                    try {
                        // The balance fetch has its own catch, so its errors never reach the outer
                        // catch meant for the credential save.
                        final long balance = client.fetchBalance().balance;
                        a.runOnUiThread(new ViewUpdateRunnable(a, balance, 0));
                    } catch (IOException e) {
                        if (AlviliaClient.isSignInExpired(e)) {
                            a.runOnUiThread(new AlviliaLoginRunnable(a, 1));
                        } else {
                            a.runOnUiThread(new AlviliaLoginRunnable(a, 2));
                        }
                    }
                } catch (IOException e) {
                    a.clearLoginState();
                    EventQueue.getInstance().trackEvent("auth.failed", "credential_save_failed");
                    a.runOnUiThread(new AlviliaLoginRunnable(a, 3));
                }
                return;
            }
            case 6:
                ExternalSessionIntentReceiver.sendInput((String) owner, (byte[]) payload, (BroadcastReceiver.PendingResult) extra);
                return;
            case 7:
                MainActivity.applyChoices((MainActivity) owner, (String[]) payload, (AlertDialog) extra);
                return;
            // Enables remote access for name on the current thread, then passes the resulting
            // asset and the follow-up action to RemoteAccessStarter on the UI thread.
            case 8: {
                final MainActivity a = (MainActivity) owner;
                final String name = (String) payload;
                final StatusRefreshTask action = (StatusRefreshTask) extra;
                final CoreAsset asset = a.remoteAccess.enableWithKeys(name);
                a.runOnUiThread(new RemoteAccessStarter(a, asset, action));
                return;
            }
            // The dialog is dismissed in both cases. An empty error string means success: settings
            // are applied, the UI is refreshed and a saved toast is shown. Otherwise the error
            // text is shown in a toast.
            case 9: {
                final MainActivity a = (MainActivity) owner;
                final Dialog dialog = (AlertDialog) payload;
                final String error = (String) extra;
                dialog.dismiss();
                if (!error.isEmpty()) {
                    a.showToast("Settings failed: ".concat(error));
                } else {
                    a.applySettings();
                    a.refreshUi();
                    a.showToast("Settings saved");
                }
                return;
            }
            // Always posts text to the terminal through TerminalAction kind 2: the transcript, or
            // a failure line with the exception message.
            default: {
                final MainActivity a = (MainActivity) owner;
                final File audio = (File) extra;
                final String option = (String) payload;
                String text;
                try {
                    text = MainActivity.transcribe(audio, option);
                } catch (IOException e) {
                    text = "Transcription failed: " + e.getMessage();
                }
                a.runOnUiThread(new TerminalAction(a, text, 2));
                return;
            }
        }
    }

    /**
     * General constructor; the caller must pair kind with owner, payload and extra types that
     * match the casts in run.
     */
    public BackgroundActionTask(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }
}
