package app.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrarix.wishware.ClawToolActivity;
import com.dalrarix.wishware.HomeInstallListener;
import com.dalrarix.wishware.MultiActionClickListener;
import com.dalrarix.wishware.ProjectStatusSnapshot;
import com.dalrarix.wishware.R;
import com.dalrarix.wishware.RunnableItemSelectedListener;
import com.dalrarix.wishware.SettingsAccountTask;
import com.dalrarix.wishware.SettingsActivity;
import com.dalrarix.wishware.WishwareActivity;
import com.dalrarix.wishware.WishwareAppsActivity;
import com.dalrarix.wishware.WishwareAppsClickListener;
import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.terminal.MainActivity;
import com.dalrarix.wishware.ui.HomeMagicSurfaceView;

import app.assets.CoreAsset;
import app.assets.ProvisioningMonitor;
import app.analytics.EventQueue;
import app.claw.AppInstallRecord;
import app.claw.ClawStatus;
import app.home.magic.FallbackListener;
import app.alvilia.BalanceSnapshot;
import app.alvilia.AlviliaClient;
import app.ui.AppInstallCallback;
import app.ui.DialogButtonListener;
import app.ui.DialogClickListener;
import app.ui.InstallChoiceClickListener;
import app.ui.NotificationHelper;
import app.ui.RemoteAccessStarter;
import app.ui.RemoteStatus;
import app.ui.SaveSettingsClickListener;
import app.ui.SendClickListener;
import app.ui.ServiceRunnable;
import app.ui.SessionDismissListener;
import app.ui.SignOutClickListener;
import app.ui.StatusRefreshTask;
import app.ui.TerminalClickListener;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Runnable that performs one of several UI and service actions, selected by {@code actionId}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Picks the branch in run(): 0 to 19 have named cases, and every other value falls to the
     * default branch.
     */
    public final int actionId;
    /**
     * The object the action works on, cast to the type its branch needs; for the default branch it
     * must be a ProvisioningMonitor.
     */
    public final Object target;
    /**
     * Second value for the action, whose type and meaning depend on actionId, for example a
     * Closeable for code 0 or a Spinner for codes 1 and 18.
     */
    public final Object argument;

    /** Shows the Codex options only while the "codex" session type is selected. */
    public ActionRunnable(MainActivity activity, LinearLayout codexOptions, Spinner sessionKind) {
        // Code 18 is fixed here, so run() treats target as the options LinearLayout and argument
        // as the session-type Spinner.
        this.actionId = 18;
        this.target = codexOptions;
        this.argument = sessionKind;
    }

    @Override
    public final void run() {
        int id = actionId;
        // Only case 18 uses it.
        int goneVisibility = View.GONE;
        // Each branch does its own casts, so a wrong target or argument type fails only when that
        // branch is reached.
        switch (id) {
            case 0: {
                TimeoutGuard guard = (TimeoutGuard)target;
                Closeable stream = (Closeable)argument;
                // compareAndSet lets only the first caller for a given guard close the stream; any
                // later or racing run sees closed already true and does nothing.
                if (guard.closed.compareAndSet(false, true)) {
                    // canceled is set before the stream is closed, so it already reads true by the
                    // time the close happens.
                    guard.connection.canceled = true;
                    guard.connection.closeQuietly(stream);
                }
                return;
            }
            case 1: {
                TextView view = (EditText)target;
                AdapterView spinner = (Spinner)argument;
                // String.valueOf turns a missing selection into the text "null" instead of
                // throwing.
                view.setText(String.valueOf(spinner.getSelectedItem()));
                return;
            }
            case 2: {
                ClawToolActivity activity = (ClawToolActivity)target;
                Throwable error = (IOException)argument;
                String message = error.getMessage();
                // A null or blank message falls back to the exception's simple class name; for
                // example, an IOException with message "   " trims to empty and shows
                // "IOException" in the host-failed text.
                if (message == null || message.trim().isEmpty())
                    message = error.getClass().getSimpleName();
                activity.showFailure(activity.getString(R.string.claw_tool_host_failed, message));
                return;
            }
            case 3: {
                ClawToolActivity activity = (ClawToolActivity)target;
                // The argument string goes straight into the format placeholder, so a null
                // argument shows as "null".
                activity.showFailure(activity.getString(R.string.claw_tool_generation_failed, (String)argument));
                return;
            }
            case 4: {
                ClawToolActivity activity = (ClawToolActivity)target;
                ClawStatus status = (ClawStatus)argument;
                // Skipped once the activity is destroyed, or while the failure text is visible, so
                // a late status result never replaces a failure already on screen.
                if (!activity.destroyed && activity.failureText.getVisibility() != View.VISIBLE) {
                    // Only the running flag is read; any status that is not running shows the
                    // stopped text.
                    activity.stateText.setText(status.running ? R.string.claw_tool_ready : R.string.claw_tool_stopped);
                }
                return;
            }
            case 5: {
                Activity activity = (SettingsActivity)target;
                AlviliaClient client = (AlviliaClient)argument;
                // Without a valid key no network call is made, and the settings screen gets
                // signedIn false and a null balance.
                boolean signedIn = client.hasValidKey();
                BalanceSnapshot balance = null;
                if (signedIn) {
                    try {
                        if (false)
                            throw (IOException) null;
                        // fetchBalance is called on the thread running this case, and the result
                        // reaches the UI only through runOnUiThread below.
                        balance = client.fetchBalance();
                    } catch (IOException error) {
                        // Only an expired sign-in clears signedIn; any other IOException keeps
                        // signedIn true with balance still null, so the account view shows signed
                        // in without a balance.
                        if (AlviliaClient.isSignInExpired(error)) {
                            signedIn = false;
                        }
                    }
                }
                // The outcome is posted to the UI thread as a SettingsAccountTask with code 0,
                // together with whatever balance was fetched.
                activity.runOnUiThread(new SettingsAccountTask((SettingsActivity) activity, signedIn, balance, 0));
                return;
            }
            case 6: {
                SettingsActivity activity = (SettingsActivity)target;
                RemoteStatus status = (RemoteStatus)argument;
                // The flag is cleared before the lifecycle check, so it resets even when the
                // activity is finishing and the state is not applied.
                activity.remoteStarted = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.applySshState(status);
                }
                return;
            }
            case 7:
                // Cases 7 to 11 pass target and argument unchanged to static WishwareActivity
                // helpers; the casts fix the types each helper receives.
                WishwareActivity.applyClawStatus((WishwareActivity)target, (ClawStatus)argument);
                return;
            case 8:
                WishwareActivity.showManaBalance((WishwareActivity)target, (BalanceSnapshot)argument);
                return;
            case 9:
                WishwareActivity.manaRefreshFailure((WishwareActivity)target, (IOException)argument);
                return;
            case 10:
                WishwareActivity.refreshManaBalance((WishwareActivity)target, (AlviliaClient)argument);
                return;
            case 11:
                WishwareActivity.renderHomeAppsLater((WishwareActivity)target, (java.util.List)argument);
                return;
            case 12: {
                WishwareAppsActivity activity = (WishwareAppsActivity)target;
                List<AppInstallRecord> apps = (List<AppInstallRecord>)argument;
                // Clearing first makes a repeated render replace the cards instead of adding
                // duplicates. One AlviliaClient is built per render, not per card.
                activity.appsList.removeAllViews();
                boolean usesAlvilia = new AlviliaClient(activity).usesAlviliaRoute();
                for (AppInstallRecord record : apps) {
                    // Inflating with attachToRoot false takes the list's layout params without
                    // adding the card, which is added once at the end of the loop.
                    View card = LayoutInflater.from(activity).inflate(R.layout.apps_card, activity.appsList, false);
                    TextView titleView = (TextView)card.findViewById(R.id.apps_card_title);
                    TextView statusView = (TextView)card.findViewById(R.id.apps_card_status);
                    TextView metadataView = (TextView)card.findViewById(R.id.apps_card_metadata);
                    ImageView iconView = (ImageView)card.findViewById(R.id.apps_card_icon);
                    String appId = record.appId;
                    ProjectStatusSnapshot snapshot = record.installState;
                    titleView.setText(appId);
                    // The status label is matched by exact string, so a change in the wording of
                    // "Needs attention" or "Building" changes the branch and colour chosen here.
                    String status = record.statusLabel();
                    // On the alvilia route, "Needs attention" is shown as a mana shortage. Only
                    // these cards get a click listener.
                    if (usesAlvilia && "Needs attention".equals(status)) {
                        statusView.setText(R.string.apps_status_needs_mana);
                        statusView.setTextColor(activity.getColor(R.color.floof_gold));
                        metadataView.setText(R.string.apps_needs_mana_metadata);
                        card.setContentDescription(appId + " · " + activity.getString(R.string.apps_status_needs_mana));
                        card.setOnClickListener(new WishwareAppsClickListener(activity, 1));
                    } else {
                        statusView.setText(status);
                        // Off the alvilia route, both "Needs attention" and "Building" are orange
                        // and any other label is teal.
                        statusView.setTextColor(("Needs attention".equals(status) || "Building".equals(status)) 
                                ? activity.getColor(R.color.floof_orange) 
                                : activity.getColor(R.color.floof_teal));
                        String metadata;
                        if (snapshot == null) {
                            metadata = "No valid app snapshot yet";
                        } else {
                            String projectId = snapshot.projectId;
                            String versionName = snapshot.versionName;
                            String packageName = snapshot.packageName;
                            // The snapshot's string fields are used directly with isEmpty, so they
                            // must be non-null; an empty versionName falls back to versionCode.
                            if (versionName.isEmpty()) {
                                versionName = snapshot.versionCode;
                            }
                            // Example: packageName "com.example.app" with versionName "" and
                            // versionCode "12" gives "com.example.app · v12"; an empty packageName
                            // with projectId "p7" gives "Project p7"; with both empty the text is
                            // "Affair-backed app".
                            if (!packageName.isEmpty() && !versionName.isEmpty()) {
                                metadata = packageName + " · v" + versionName;
                            } else if (!packageName.isEmpty()) {
                                metadata = packageName;
                            } else if (projectId.isEmpty()) {
                                metadata = "Affair-backed app";
                            } else {
                                metadata = "Project " + projectId;
                            }
                        }
                        metadataView.setText((CharSequence)metadata);
                        card.setContentDescription(appId + " · " + status);
                    }
                    // The placeholder is set first so it stays when there is no snapshot, no
                    // package name, or the package is not installed; this runs for the needs-mana
                    // cards as well.
                    iconView.setImageResource(R.drawable.app_placeholder);
                    if (snapshot != null) {
                        String packageName = snapshot.packageName;
                        if (!packageName.isEmpty()) {
                            try {
                                // getApplicationIcon throws NameNotFoundException for a package
                                // that is not installed, and the catch below keeps the
                                // placeholder.
                                iconView.setImageDrawable(activity.getPackageManager().getApplicationIcon(packageName));
                            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                                // keep the placeholder icon
                            }
                        }
                    }
                    activity.appsList.addView(card);
                }
                // The empty view is visible only for an empty list.
                activity.emptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            case 13: {
                EventQueue queue = (EventQueue)target;
                File dir = (File)argument;
                // Creating the directory, loading the identity and repairing the queue happen
                // under queue.lock, so they do not interleave with other code holding that lock.
                synchronized (queue.lock) {
                    // A directory that cannot be created is only logged; identity loading and
                    // queue repair are still attempted.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        Log.e("Flooflytics", "flooflytics directory could not be created");
                    }
                    queue.fallbackId = queue.loadOrCreateIdentity();
                    queue.repairQueue();
                }
                // The flush runs after the lock is released, so it is not part of the locked setup
                // above.
                queue.flushQueue();
                return;
            }
            case 14: {
                LocalRuntimeService service = (LocalRuntimeService)target;
                String profile = (String)argument;
                // A service already destroyed is not promoted to the foreground and sends no
                // broadcast.
                if (service.destroyed) {
                    return;
                }
                // Any profile other than "full", including null, is named "App Builder", because
                // "full".equals(profile) is false for those.
                String sessionName = "full".equals((Object)profile) ? "Full Environment" : "App Builder";
                service.sessionName = sessionName;
                Notification notification = service.buildNotification(sessionName);
                // On Android Q and later the foreground start goes through NotificationHelper; on
                // older versions startForeground is called directly with notification id 42.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NotificationHelper.startLocalForeground(service, notification);
                } else {
                    service.startForeground(42, notification);
                }
                Intent intent = new Intent("com.dalrarix.wishware.PROFILE_STATE_CHANGED");
                // setPackage limits the broadcast to receivers inside this app's own package.
                intent.setPackage(service.getPackageName());
                service.sendBroadcast(intent);
                // The stop path runs only when a stop was requested during startup and the static
                // runtimeRequested flag is false; otherwise the service stays in the foreground.
                if (!service.stopRequested || LocalRuntimeService.runtimeRequested) {
                    return;
                }
                // shutdownPending is read before both flags are cleared, so a later start begins
                // with neither stop flag set.
                boolean shutdownPending = service.shutdownPending;
                service.stopRequested = false;
                service.shutdownPending = false;
                // A pending shutdown hands off to ServiceRunnable code 0 on the executor, unless
                // the service has been destroyed meanwhile; otherwise the foreground notification
                // is removed and the service stops itself.
                if (shutdownPending) {
                    if (!service.destroyed) {
                        service.executor.execute(new ServiceRunnable(service, 0));
                    }
                } else {
                    service.stopForeground(true);
                    service.stopSelf();
                }
                return;
            }
            case 15: {
                MainActivity activity = (MainActivity)target;
                StatusRefreshTask statusTask = (StatusRefreshTask)argument;
                // disableRemoteAccess runs on the thread executing this case, and its CoreAsset
                // result goes with the status task to a RemoteAccessStarter on the UI thread.
                CoreAsset asset = activity.remoteAccess.disableRemoteAccess();
                activity.runOnUiThread(new RemoteAccessStarter(activity, statusTask, asset));
                return;
            }
            case 16: {
                MainActivity activity = (MainActivity)target;
                HashMap<String,String> values = (HashMap<String,String>)argument;
                View settingsButton = activity.settingsButton;
                // The settings button is enabled again before the lifecycle check, so it is not
                // left disabled when no dialog is shown.
                if (settingsButton != null) {
                    settingsButton.setEnabled(true);
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
                layout.setBackgroundColor(Color.rgb(18, 19, 23));
                TextView title = new TextView(activity);
                title.setText((CharSequence)"Session Settings");
                title.setTextColor(Color.WHITE);
                title.setTextSize(20.0f);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                layout.addView((View)title, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                TextView subtitle = new TextView(activity);
                // Keys missing from values come back null from HashMap.get and show as "null" in
                // the text.
                subtitle.setText((CharSequence)(values.get((Object)"mode") + "  " + values.get((Object)"sessionStatus") + "\n" + values.get((Object)"path")));
                subtitle.setTextColor(Color.rgb(186, 194, 208));
                subtitle.setTextSize(12.0f);
                subtitle.setPadding(0, activity.dp(4), 0, activity.dp(12));
                layout.addView((View)subtitle, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                layout.addView(activity.createSectionLabel("Environment"));
                Properties provisioning = activity.readProvisioningStatus();
                TextView envStatus = new TextView(activity);
                // Missing properties fall back to profile "app-builder", phase "" and state
                // "legacy-existing"; the Phase line appears only for a non-empty phase, so state
                // "ready" with no phase shows just "State: ready".
                String envProfile = MainActivity.normalizeProfile(provisioning.getProperty("profile", "app-builder"));
                String envPhase = provisioning.getProperty("phase", "");
                String envState = provisioning.getProperty("state", "legacy-existing");
                envStatus.setText((CharSequence)("Profile: " + ("full".equals((Object)envProfile) ? "Full Environment" : "App Builder") + "\nState: " + envState + (envPhase.isEmpty() ? "" : "\nPhase: " + envPhase)));
                envStatus.setTextColor(Color.rgb(176, 185, 200));
                envStatus.setTextSize(12.0f);
                envStatus.setPadding(0, activity.dp(4), 0, activity.dp(8));
                layout.addView((View)envStatus, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                LinearLayout envActions = new LinearLayout(activity);
                envActions.setOrientation(LinearLayout.HORIZONTAL);
                android.widget.Button appBuilderEnv = activity.createKeyButton("Install/repair App Builder");
                android.widget.Button fullEnv = activity.createKeyButton("Add Full Environment");
                // Zero width with weight 1 on each button splits the row into equal halves, with
                // the second button 8 units further right.
                envActions.addView((View)appBuilderEnv, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f));
                LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                fullParams.leftMargin = activity.dp(8);
                envActions.addView((View)fullEnv, (ViewGroup.LayoutParams)fullParams);
                layout.addView((View)envActions, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                // Both install buttons are disabled only when the state is "ready" and the profile
                // is "full"; in every other combination both stay enabled.
                if ("ready".equals(envState) && "full".equals(envProfile)) {
                    appBuilderEnv.setEnabled(false);
                    fullEnv.setEnabled(false);
                }
                layout.addView(activity.createSectionLabel("OpenAI Codex"));
                TextView codexAuthStatus = new TextView(activity);
                codexAuthStatus.setText((CharSequence)"Sign-in status: Checking…");
                codexAuthStatus.setTextColor(Color.WHITE);
                codexAuthStatus.setTextSize(13.0f);
                codexAuthStatus.setTypeface(Typeface.DEFAULT_BOLD);
                layout.addView((View)codexAuthStatus, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                TextView codexAuthDetail = new TextView(activity);
                codexAuthDetail.setText((CharSequence)"Wishware asks the official Codex CLI for its local sign-in status. Credential contents are not read or displayed.");
                codexAuthDetail.setTextColor(Color.rgb(176, 185, 200));
                codexAuthDetail.setTextSize(12.0f);
                codexAuthDetail.setPadding(0, activity.dp(4), 0, activity.dp(8));
                layout.addView((View)codexAuthDetail, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                LinearLayout codexAuthActions = new LinearLayout(activity);
                codexAuthActions.setOrientation(LinearLayout.HORIZONTAL);
                android.widget.Button codexCheck = activity.createKeyButton("Check");
                android.widget.Button codexSignIn = activity.createKeyButton("Device sign-in");
                android.widget.Button codexBrowserSignIn = activity.createKeyButton("Browser sign-in");
                android.widget.Button codexSignOut = activity.createKeyButton("Sign out of Codex");
                // The weights 0.70, 1.25 and 1.25 share the row, so the check button takes about
                // 0.70 of 3.20, roughly 22 percent, and the sign-out button sits alone on the next
                // row.
                codexAuthActions.addView((View)codexCheck, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0, activity.dp(40), 0.70f));
                LinearLayout.LayoutParams codexSignInParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.25f);
                codexSignInParams.leftMargin = activity.dp(8);
                codexAuthActions.addView((View)codexSignIn, (ViewGroup.LayoutParams)codexSignInParams);
                LinearLayout.LayoutParams browserCodexParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.25f);
                browserCodexParams.leftMargin = activity.dp(8);
                codexAuthActions.addView((View)codexBrowserSignIn, (ViewGroup.LayoutParams)browserCodexParams);
                layout.addView((View)codexAuthActions, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams codexSignOutParams = new LinearLayout.LayoutParams(-1, activity.dp(40));
                codexSignOutParams.topMargin = activity.dp(8);
                layout.addView((View)codexSignOut, (ViewGroup.LayoutParams)codexSignOutParams);
                layout.addView(activity.createSectionLabel("Remote Access"));
                TextView remoteStatus = new TextView(activity);
                remoteStatus.setTextColor(Color.WHITE);
                remoteStatus.setTextSize(13.0f);
                remoteStatus.setTypeface(Typeface.DEFAULT_BOLD);
                // The remote status and detail texts start empty and are filled when
                // refreshRemoteStatus runs after the dialog is shown.
                layout.addView((View)remoteStatus, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                TextView remoteDetail = new TextView(activity);
                remoteDetail.setTextColor(Color.rgb(176, 185, 200));
                remoteDetail.setTextSize(12.0f);
                remoteDetail.setPadding(0, activity.dp(4), 0, activity.dp(8));
                layout.addView((View)remoteDetail, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                String remoteKeys = values.get((Object)"remoteAuthorizedKeys");
                LinearLayout authorizedKeysLayout = new LinearLayout(activity);
                authorizedKeysLayout.setOrientation(LinearLayout.VERTICAL);
                authorizedKeysLayout.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                authorizedKeysLayout.setBackground(activity.createPanelBackground());
                LinearLayout.LayoutParams keysPanelParams = new LinearLayout.LayoutParams(-1, -2);
                keysPanelParams.bottomMargin = activity.dp(10);
                TextView keysLabel = new TextView(activity);
                keysLabel.setText((CharSequence)"Authorized public keys");
                keysLabel.setTextColor(Color.rgb(176, 185, 200));
                keysLabel.setTextSize(12.0f);
                authorizedKeysLayout.addView((View)keysLabel, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                EditText keysInput = new EditText(activity);
                keysInput.setSingleLine(false);
                keysInput.setMinLines(3);
                // Math.max(3, 8) is 8, so the keys field shows between 3 and 8 lines.
                keysInput.setMaxLines(Math.max(3, 8));
                keysInput.setGravity(8388659);
                // The stored authorized keys are shown for editing, and the same EditText goes to
                // the save and enable listeners below.
                keysInput.setText((CharSequence)remoteKeys);
                keysInput.setTextColor(Color.WHITE);
                keysInput.setHintTextColor(Color.rgb(140, 145, 155));
                keysInput.setInputType(655361);
                keysInput.setTextSize(13.0f);
                keysInput.setPadding(0, activity.dp(4), 0, 0);
                keysInput.setBackgroundColor(Color.TRANSPARENT);
                // The keys panel is added to the layout before its input is added, so the panel
                // shows its label first and then the input.
                layout.addView((View)authorizedKeysLayout, (ViewGroup.LayoutParams)keysPanelParams);
                authorizedKeysLayout.addView((View)keysInput, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                LinearLayout remoteActions = new LinearLayout(activity);
                remoteActions.setOrientation(LinearLayout.HORIZONTAL);
                remoteActions.setGravity(Gravity.CENTER_VERTICAL);
                android.widget.Button saveAuthorizedKeys = activity.createKeyButton("Save keys");
                android.widget.Button enableRemoteAccess = activity.createKeyButton("Enable");
                android.widget.Button disableRemoteAccess = activity.createKeyButton("Disable");
                android.widget.Button copyRemoteAddress = activity.createKeyButton("Copy");
                // Weights 1.10, 1.0, 1.0 and 0.82 give Save keys the widest share and Copy the
                // narrowest in one row.
                remoteActions.addView((View)saveAuthorizedKeys, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0, activity.dp(40), 1.10f));
                LinearLayout.LayoutParams enableRemoteParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                enableRemoteParams.leftMargin = activity.dp(8);
                remoteActions.addView((View)enableRemoteAccess, (ViewGroup.LayoutParams)enableRemoteParams);
                LinearLayout.LayoutParams disableRemoteParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                disableRemoteParams.leftMargin = activity.dp(8);
                remoteActions.addView((View)disableRemoteAccess, (ViewGroup.LayoutParams)disableRemoteParams);
                LinearLayout.LayoutParams copyRemoteParams = new LinearLayout.LayoutParams(0, activity.dp(40), 0.82f);
                copyRemoteParams.leftMargin = activity.dp(8);
                remoteActions.addView((View)copyRemoteAddress, (ViewGroup.LayoutParams)copyRemoteParams);
                layout.addView((View)remoteActions, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                layout.addView(activity.createSectionLabel("External intents"));
                TextView externalInputHint = new TextView(activity);
                externalInputHint.setText((CharSequence)"When enabled, any installed app can silently type exact text into an existing Wishware session or query its current state. Newlines execute commands exactly as they do at the keyboard.");
                externalInputHint.setTextColor(Color.rgb(176, 185, 200));
                externalInputHint.setTextSize(12.0f);
                externalInputHint.setPadding(0, activity.dp(4), 0, activity.dp(8));
                layout.addView((View)externalInputHint, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                // The button starts with empty text, and the code 17 runnable below writes its
                // label.
                android.widget.Button allowExternalInput = activity.createKeyButton("");
                ActionRunnable refreshExternalInputLabel = new ActionRunnable(activity, (Object) allowExternalInput, 17);
                // Running once fills the label from the saved preference before the dialog
                // appears; the same runnable goes to the click listener with code 4.
                refreshExternalInputLabel.run();
                allowExternalInput.setOnClickListener(new MultiActionClickListener(activity, refreshExternalInputLabel, 4));
                layout.addView((View)allowExternalInput, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, activity.dp(40)));
                layout.addView(activity.createSectionLabel("Launch"));
                // The session kind spinner offers "ssh", "codex" and "claude", preselected from
                // the stored sessionKind value.
                Spinner sessionKind = activity.addDropdownRow(layout, "Session type", values.get((Object)"sessionKind"), new String[]{"ssh", "codex", "claude"});
                LinearLayout codexOptions = new LinearLayout(activity);
                codexOptions.setOrientation(LinearLayout.VERTICAL);
                layout.addView((View)codexOptions, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                Spinner codexProviderRoute = activity.addDropdownRow(codexOptions, "Provider", values.get((Object)"codexProviderRoute"), new String[]{"openai-pro", "alvilia"});
                Spinner codexModel = activity.addDropdownRow(codexOptions, "Model", values.get((Object)"codexModel"), new String[]{"gpt-5.5", "gpt-5.4-mini", "gpt-5.3-codex-spark"});
                Spinner codexServiceTier = activity.addDropdownRow(codexOptions, "Speed", values.get((Object)"codexServiceTier"), new String[]{"default", "fast"});
                Spinner codexReasoningEffort = activity.addDropdownRow(codexOptions, "Reasoning level", values.get((Object)"codexReasoningEffort"), new String[]{"low", "medium", "high", "xhigh"});
                // The code 18 runnable is attached to the session kind spinner and also run once,
                // so the codex options panel matches the stored kind when the dialog opens.
                ActionRunnable toggleCodexOptions = new ActionRunnable(activity, codexOptions, sessionKind);
                sessionKind.setOnItemSelectedListener(new RunnableItemSelectedListener(toggleCodexOptions, 1));
                toggleCodexOptions.run();
                layout.addView(activity.createSectionLabel("Durable remote session"));
                // Each boolean setting is a spinner of "true" and "false" strings; the
                // kill-on-reset spinner lists "false" first.
                Spinner durableEnabled = activity.addDropdownRow(layout, "Use tmux persistence", values.get((Object)"durableSessionEnabled"), new String[]{"true", "false"});
                Spinner durableBackend = activity.addDropdownRow(layout, "Persistence backend", values.get((Object)"durableSessionBackend"), new String[]{"tmux"});
                EditText tmuxSessionName = activity.addTextFieldRow(layout, "tmux session name", values.get((Object)"tmuxSessionName"), 524289);
                Spinner autoCreateTmux = activity.addDropdownRow(layout, "Auto-create tmux session", values.get((Object)"autoCreateTmuxSession"), new String[]{"true", "false"});
                Spinner detachOnDisconnect = activity.addDropdownRow(layout, "Detach on disconnect", values.get((Object)"detachOnDisconnect"), new String[]{"true", "false"});
                Spinner killTmuxOnReset = activity.addDropdownRow(layout, "Kill tmux on reset", values.get((Object)"killTmuxOnReset"), new String[]{"false", "true"});
                layout.addView(activity.createSectionLabel("Session JSON"));
                // The session fields are filled from values, and each EditText is passed to the
                // save listener below.
                EditText name = activity.addTextFieldRow(layout, "Session name", values.get((Object)"name"), 524289);
                EditText host = activity.addTextFieldRow(layout, "SSH host", values.get((Object)"host"), 524289);
                EditText port = activity.addTextFieldRow(layout, "SSH port", values.get((Object)"port"), 2);
                EditText user = activity.addTextFieldRow(layout, "SSH user", values.get((Object)"user"), 524289);
                EditText identityFile = activity.addTextFieldRow(layout, "Identity path", values.get((Object)"identityFile"), 524289);
                EditText knownHostsFile = activity.addTextFieldRow(layout, "Known hosts", values.get((Object)"knownHostsFile"), 524289);
                EditText startupCommand = activity.addTextFieldRow(layout, "Startup command", values.get((Object)"startupCommand"), 524289);
                EditText codexResumeId = activity.addTextFieldRow(layout, "Codex resume id", values.get((Object)"codexResumeId"), 524289);
                EditText workingDirectory = activity.addTextFieldRow(layout, "Working directory", values.get((Object)"workingDirectory"), 524289);
                EditText remoteCodexPath = activity.addTextFieldRow(layout, "Codex path", values.get((Object)"remoteCodexPath"), 524289);
                LinearLayout buttons = new LinearLayout(activity);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.CENTER_VERTICAL);
                buttons.setPadding(0, activity.dp(8), 0, 0);
                android.widget.Button clearSession = activity.createKeyButton("Reset session");
                android.widget.Button stopTmuxSession = activity.createKeyButton("Stop tmux");
                android.widget.Button cancel = activity.createKeyButton("Cancel");
                android.widget.Button save = activity.createKeyButton("Save");
                buttons.addView((View)clearSession, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(0, activity.dp(40), 1.2f));
                LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                clearParams.leftMargin = activity.dp(8);
                buttons.addView((View)stopTmuxSession, (ViewGroup.LayoutParams)clearParams);
                LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                cancelParams.leftMargin = activity.dp(8);
                buttons.addView((View)cancel, (ViewGroup.LayoutParams)cancelParams);
                LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1.0f);
                saveParams.leftMargin = activity.dp(8);
                buttons.addView((View)save, (ViewGroup.LayoutParams)saveParams);
                layout.addView((View)buttons, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, -2));
                // With fillViewport false, the layout keeps its wrapped content height inside the
                // scroll view.
                ScrollView scroll = new ScrollView(activity);
                scroll.setFillViewport(false);
                scroll.addView((View)layout, (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(-1, -2));
                activity.attachScrollTouch(scroll, scroll);
                // show() is called before the window background is set, and getWindow() is checked
                // because it can return null.
                AlertDialog dialog = new AlertDialog.Builder((Context)activity).setView((View)((Object)scroll)).show();
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setBackgroundDrawable(activity.createPanelBackground());
                }
                // The sign-in check starts only after the dialog exists and receives the dialog,
                // both status texts and all four account buttons.
                activity.startSignInCheck(dialog, codexAuthStatus, codexAuthDetail, codexCheck, codexSignIn, codexBrowserSignIn, codexSignOut);
                codexCheck.setOnClickListener(new DialogButtonListener(activity, dialog, codexAuthStatus, codexAuthDetail, codexCheck, codexSignIn, codexBrowserSignIn, codexSignOut));
                codexSignIn.setOnClickListener(new DialogClickListener(activity, scroll, dialog, 3));
                codexBrowserSignIn.setOnClickListener(new DialogClickListener(activity, scroll, dialog, 4));
                codexSignOut.setOnClickListener(new SignOutClickListener(activity, scroll, dialog, codexAuthStatus, codexAuthDetail, codexCheck, codexSignIn, codexBrowserSignIn, codexSignOut));
                appBuilderEnv.setOnClickListener(new InstallChoiceClickListener(activity, dialog, 0));
                fullEnv.setOnClickListener(new InstallChoiceClickListener(activity, dialog, 1));
                // The remote status task is run once here to fill the remote section, then shared
                // by the save, enable and disable listeners.
                StatusRefreshTask refreshRemoteStatus = new StatusRefreshTask(activity, remoteStatus, remoteDetail, enableRemoteAccess, disableRemoteAccess, 0);
                refreshRemoteStatus.run();
                // Save keys and Enable both read the keys field and differ only in the listener
                // code, 0 or 1.
                saveAuthorizedKeys.setOnClickListener(new SendClickListener(activity, scroll, keysInput, saveAuthorizedKeys, refreshRemoteStatus, 0));
                enableRemoteAccess.setOnClickListener(new SendClickListener(activity, scroll, keysInput, enableRemoteAccess, refreshRemoteStatus, 1));
                disableRemoteAccess.setOnClickListener(new TerminalClickListener(activity, scroll, disableRemoteAccess, refreshRemoteStatus, 1));
                copyRemoteAddress.setOnClickListener(new MultiActionClickListener(activity, scroll, 3));
                // Reset, stop and cancel share DialogClickListener with codes 0, 1 and 2; the
                // sign-in buttons above use codes 3 and 4.
                clearSession.setOnClickListener(new DialogClickListener(activity, scroll, dialog, 0));
                stopTmuxSession.setOnClickListener(new DialogClickListener(activity, scroll, dialog, 1));
                cancel.setOnClickListener(new DialogClickListener(activity, scroll, dialog, 2));
                // The save listener receives every field and spinner built above plus the dialog,
                // so a new setting must also be passed here to be saved.
                save.setOnClickListener(new SaveSettingsClickListener(activity, scroll, name, host, port, user, identityFile, knownHostsFile, startupCommand, codexResumeId, workingDirectory, remoteCodexPath, sessionKind, codexProviderRoute, codexModel, codexServiceTier, codexReasoningEffort, durableEnabled, durableBackend, tmuxSessionName, autoCreateTmux, detachOnDisconnect, killTmuxOnReset, save, dialog));
                // The dismiss listener is set last and runs however the dialog closes.
                dialog.setOnDismissListener(new SessionDismissListener(activity));
                return;
            }
            case 17: {
                Context context = (MainActivity) target;
                TextView label = (Button) argument;
                // The preference defaults to false, so the label reads OFF until the setting is
                // stored.
                boolean allowed = context.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE).getBoolean("allow_external_session_input", false);
                // The label always ends with ON or OFF to show the stored setting.
                label.setText((CharSequence) ("Allow external session input: ".concat(allowed ? "ON" : "OFF")));
                return;
            }
            case 18:
                ((LinearLayout)target).setVisibility("codex".equals(MainActivity.selectedText((Spinner)argument)) ? View.VISIBLE : goneVisibility);
                return;
            case 19: {
                AppInstallCallback callback = (AppInstallCallback)target;
                String message = (String)argument;
                // The message is shown through the activity held by the callback, unchanged.
                callback.activity.showError(message);
                return;
            }
            default: {
                ProvisioningMonitor monitor = (ProvisioningMonitor)target;
                String reason = (String)argument;
                // The monitor's context must be a HomeMagicSurfaceView, or this cast fails.
                HomeMagicSurfaceView surface = (HomeMagicSurfaceView)monitor.context;
                // The fallback flag makes this branch one-shot: a second call for the same surface
                // returns at once.
                if (surface.fallback) return;
                surface.fallback = true;
                // Pending frames and the scheduled hide are cancelled before the surface is set to
                // GONE, so neither runs on the hidden view.
                surface.cancelFrame();
                surface.removeCallbacks(surface.hideRunnable);
                surface.setVisibility(View.GONE);
                FallbackListener listener = surface.statusListener;
                if (listener != null) {
                    // A non-null status listener must be a HomeInstallListener; the log line and
                    // the wordmark restore both happen only when a listener is present.
                    HomeInstallListener installListener = (HomeInstallListener)listener;
                    Log.w("Wishware", "HOME_MAGIC_FALLBACK " + reason);
                    WishwareActivity.restoreNativeWordmarkStatic(installListener.activity);
                }
            }
        }
    }

    /**
     * General constructor: the code and values are stored without checks, and the parameter order
     * target, argument, actionId differs from the field order.
     */
    public ActionRunnable(Object target, Object argument, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.argument = argument;
    }
}
