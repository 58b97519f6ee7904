/*
 * Runs the home screen: once onboarding is done it builds the layout a single time, then on each
 * resume shows runtime status, the mana well and recent apps and events, and drives the magic
 * surface that draws the title wordmark. Slow work runs on three single-thread executors. Each
 * kind of request is guarded by an AtomicBoolean that is claimed before queueing and released when
 * the result reaches the UI thread or the executor refuses the task. Install handling resumes a
 * pending install, opens installer confirmations carried in intent extras, and starts an installed
 * app unless its request id matches the last one claimed, recording each outcome in the install
 * store. The mana bar merges a fetched balance with the stored well, and a refill from the reserve
 * is stored only if the saved well has not changed meanwhile.
 */
package com.dalrarix.wishware;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.EventQueue;
import app.assets.ApkInstallStore;
import app.assets.ApkInstallWorker;
import app.assets.InstallJob;
import app.assets.TextSanitizer;
import app.claw.AppInstallRecord;
import app.claw.ClawStatus;
import app.claw.GatewayManager;
import app.claw.RuntimeDeployer;
import app.claw.StatusMessage;
import app.dispatch.WishwareHelpers;
import app.home.magic.HomeMagicRenderer;
import app.home.magic.HomeMagicRunnable;
import app.home.magic.MagicBlob;
import app.home.magic.RecentActivityItem;
import app.alvilia.BalanceSnapshot;
import app.alvilia.ManaWellState;
import app.alvilia.ManaWellStore;
import app.alvilia.AlviliaClient;
import app.onboarding.FirstRunPreparer;
import app.onboarding.OnboardingGate;

import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;
import com.dalrarix.wishware.terminal.MainActivity;
import com.dalrarix.wishware.ui.GlisteningTextView;
import com.dalrarix.wishware.ui.HomeMagicSurfaceView;
import com.dalrarix.wishware.ui.ManaBarView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class WishwareActivity extends Activity {
    /**
     * LOW_WELL_MANA is the level at or below which applyManaBalance starts a refill from the
     * reserve. FULL_WELL_MANA is both the highest well a validated state may hold and the level a
     * refill fills towards.
     */
    private static final long LOW_WELL_MANA = 100L;
    private static final long FULL_WELL_MANA = 2_000L;
    /**
     * Item id of the only entry showHomeMenu adds; its click listener opens settings without
     * checking the id.
     */
    private static final int MENU_SETTINGS = 1;
    static final String EXTRA_DEBUG_RECREATE = "wishware_debug_recreate";

    // Last install request whose launch was claimed; the same request is not launched twice.
    private static final AtomicReference<String> LAST_LAUNCH_REQUEST_CLAIM = new AtomicReference<>("");

    /**
     * View fields stay null until initializeHome inflates the layout, which is why several methods
     * check them before use.
     */
    private ScrollView homeScroll;
    private TextView runtimeStatus;
    private HomeMagicSurfaceView homeMagicSurface;
    private GlisteningTextView homeTitle;
    private ManaBarView manaBar;
    private Button buyManaButton;
    private LinearLayout homeAppsList;
    private LinearLayout homeActivityList;
    private TextView homeAppsEmpty;
    private Typeface homeUiTypeface;
    /**
     * Makes initializeHome run its body once per activity instance, however many lifecycle
     * callbacks call it.
     */
    private boolean initialized;
    /**
     * Set while the title is handed to the magic surface by presentMagicWordmark, and cleared
     * whenever restoreNativeWordmark gives the native title back; the fade's end action checks it.
     */
    private boolean homeMagicPresented;

    /**
     * Each executor has one thread, so the tasks of one executor run one at a time in submission
     * order. installLaunchExecutor is shared by the pending-install poll, the app list reload and
     * the launch records.
     */
    private final ExecutorService installLaunchExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService manaExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService runtimeStatusExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both are created in initializeHome. runtimeGateway serves status checks on
     * runtimeStatusExecutor. manaWellStore is also the lock that applyManaBalance and
     * commitManaRefill hold while they read and write the well preferences.
     */
    private GatewayManager runtimeGateway;
    private ManaWellStore manaWellStore;
    /**
     * Becomes true once any mana outcome (no key, a balance, or a failure) has been shown; after
     * that, refreshes keep the current bar instead of switching to the loading state 2.
     */
    private boolean manaResolved;

    /**
     * Each flag lets only one request of its kind be queued or running. A dispatcher claims it
     * with compareAndSet. It is released when the result reaches the UI thread or when the
     * executor rejects the task; the launch flag is released when the background launch record
     * finishes.
     */
    private final AtomicBoolean installLaunchPollInFlight = new AtomicBoolean(false);
    private final AtomicBoolean installedAppLaunchInFlight = new AtomicBoolean(false);
    private final AtomicBoolean affairRefreshInFlight = new AtomicBoolean(false);
    private final AtomicBoolean manaRefreshInFlight = new AtomicBoolean(false);
    private final AtomicBoolean runtimeRefreshInFlight = new AtomicBoolean(false);

    /**
     * Feeds each first finger-down to the magic surface as fractions of its size. For example, a
     * touch at raw (540, 500) on a 1080×600 surface placed at (0, 200) gives (0.5, 0.5). This
     * happens only while the surface is visible, not in fallback mode, has a size and the ripple
     * preference is on. The event always goes on to super, so views still receive it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && homeMagicSurface != null) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            // The surface's own startLocation array is reused as the output of
            // getLocationOnScreen. positionMagicWordmark writes into the same array, and both run
            // on the UI thread.
            int[] surfaceOnScreen = homeMagicSurface.startLocation;
            if (homeMagicSurface.visible && !homeMagicSurface.fallback
                    && homeMagicSurface.getVisibility() == View.VISIBLE
                    && homeMagicSurface.getContext().getApplicationContext()
                    .getSharedPreferences("wishware_visual_effects", Context.MODE_PRIVATE)
                    .getBoolean("submit_ripple_enabled", true)
                    && homeMagicSurface.getWidth() > 0 && homeMagicSurface.getHeight() > 0) {
                homeMagicSurface.getLocationOnScreen(surfaceOnScreen);
                homeMagicSurface.setPointer((rawX - surfaceOnScreen[0]) / homeMagicSurface.getWidth(),
                        (rawY - surfaceOnScreen[1]) / homeMagicSurface.getHeight());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * First-run preparation runs before the onboarding check. If onboarding takes over, the method
     * returns before any layout is set, and onResume builds the screen once the gate lets it
     * through.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirstRunPreparer.prepareOnce(this);
        if (OnboardingGate.requireOnboarding(this)) return;
        initializeHome();
    }

    /**
     * setIntent must come first. If the home screen was not built yet, initializeHome handles
     * getIntent(), which is now this intent. The following handleProductIntent then finds the
     * confirmation extras already removed and does nothing, so the installer is not opened twice.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        FirstRunPreparer.prepareOnce(this);
        if (OnboardingGate.requireOnboarding(this)) return;
        initializeHome();
        handleProductIntent(intent);
        handleDebugIntent(intent);
        dispatchInstalledAppLaunch();
    }

    /**
     * Runs on every return to the screen. It tracks the screen event, builds the home once and
     * puts the native title back. It then brings the surface in line with the ripple preference
     * and starts the status, mana, app-list and launch-poll work, each of which drops duplicate
     * requests through its in-flight flag.
     */
    @Override public void onResume() {
        super.onResume();
        if (OnboardingGate.requireOnboarding(this)) return;
        EventQueue.getInstance().trackEvent("screen.presented", "home");
        initializeHome();
        restoreNativeWordmark();
        if (homeMagicSurface != null) {
            HomeMagicRunnable introTimeout = homeMagicSurface.hideRunnable;
            // The surface only runs while the ripple effect is enabled.
            if (!homeMagicSurface.getContext().getApplicationContext()
                    .getSharedPreferences("wishware_visual_effects", Context.MODE_PRIVATE)
                    .getBoolean("submit_ripple_enabled", true)) {
                // Ripple turned off: the intro timeout, any pending frame and the render thread
                // are stopped. INVISIBLE keeps the view in layout, so the size and position that
                // positionMagicWordmark reads stay valid.
                homeMagicSurface.visible = false;
                homeMagicSurface.removeCallbacks(introTimeout);
                homeMagicSurface.cancelFrame();
                homeMagicSurface.stopRenderThread();
                homeMagicSurface.setVisibility(View.INVISIBLE);
            } else if (!homeMagicSurface.visible && !homeMagicSurface.fallback) {
                // Restarting after a pause: wordmarkReady is reset and the surface starts paused
                // with a new render thread. With system animations on, the deadline is extended by
                // 1800 ms and the hide runnable is posted 3000 ms out as the intro timeout. With
                // animations off, one redraw is requested and no timeout is posted.
                homeMagicSurface.visible = true;
                homeMagicSurface.setVisibility(View.VISIBLE);
                homeMagicSurface.wordmarkReady = false;
                homeMagicSurface.paused = true;
                homeMagicSurface.startRenderThread();
                if (ValueAnimator.areAnimatorsEnabled()) {
                    homeMagicSurface.extendDeadline(1800L);
                    homeMagicSurface.postDelayed(introTimeout, 3000L);
                } else {
                    homeMagicSurface.requestRedraw(false);
                }
            } else {
                // Already running, or in fallback mode: only the visibility is restored.
                homeMagicSurface.setVisibility(View.VISIBLE);
            }
        }
        // Posted so the title has been laid out first; positionMagicWordmark returns early while
        // either view has zero size.
        if (homeTitle != null) homeTitle.post(this::positionMagicWordmark);
        refreshRuntimeStatus();
        refreshManaBalance();
        refreshHomeApps();
        dispatchInstalledAppLaunch();
    }

    /**
     * Undoes the resume work for the surface. Clearing visible and wordmarkReady lets onResume
     * take its restart branch next time. The pending intro timeout is removed, and frames and the
     * render thread stop before the activity leaves the foreground.
     */
    @Override public void onPause() {
        restoreNativeWordmark();
        if (homeMagicSurface != null) {
            homeMagicSurface.visible = false;
            homeMagicSurface.wordmarkReady = false;
            homeMagicSurface.removeCallbacks(homeMagicSurface.hideRunnable);
            homeMagicSurface.cancelFrame();
            homeMagicSurface.stopRenderThread();
        }
        super.onPause();
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, and any later submission is
     * rejected; each dispatcher catches RejectedExecutionException and releases its flag. A task
     * past its work may still post to the UI thread, so the mana, status and launch-poll handlers
     * check isFinishing or isDestroyed.
     */
    @Override public void onDestroy() {
        installLaunchExecutor.shutdownNow();
        manaExecutor.shutdownNow();
        runtimeStatusExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Acts only after initializeHome has run and while the activity is not finishing.
     * launchInstalledApp returns early without window focus, so regaining focus polls the pending
     * install again, along with repositioning the wordmark and reloading the app list.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && initialized && !isFinishing()) {
            positionMagicWordmark();
            refreshHomeApps();
            dispatchInstalledAppLaunch();
        }
    }

    private void handleDebugIntent(Intent intent) {
    }

    /**
     * A null intent is ignored; otherwise only the installer confirmation extras are acted on.
     */
    private void handleProductIntent(Intent intent) {
        if (intent == null) return;
        resumeInstallerConfirmation(intent);
    }

    /**
     * Sets the layout, looks up the views, creates the gateway and mana store, and wires every
     * click, layout and scroll listener. The mana panel starts hidden. applyHomeTypefaces uses
     * homeTitle, homeMagicSurface and manaBar without null checks, so those views must exist in
     * the layout.
     */
    private void initializeHome() {
        if (initialized) return;
        initialized = true;

        setContentView(R.layout.activity_home);
        runtimeStatus = findViewById(R.id.home_runtime_status);
        homeMagicSurface = findViewById(R.id.home_magic_surface);
        homeTitle = findViewById(R.id.home_title);
        homeScroll = findViewById(R.id.home_scroll);
        manaBar = findViewById(R.id.home_mana_bar);
        buyManaButton = findViewById(R.id.home_buy_mana);
        runtimeGateway = new GatewayManager(this, true);
        manaWellStore = new ManaWellStore(this);
        manaBar.setPanelVisible(false);
        applyHomeTypefaces();
        manaBar.setSignedOutClickListener(v -> onAlviliaLoginClick(v));
        runtimeStatus.setOnClickListener(this::onHomeSectionClick);
        buyManaButton.setOnClickListener(this::onBuyManaClick);
        homeAppsList = findViewById(R.id.home_apps_list);
        homeActivityList = findViewById(R.id.home_activity_list);
        homeAppsEmpty = findViewById(R.id.home_apps_empty);
        if (homeMagicSurface != null) {
            homeMagicSurface.setStatusListener(new HomeInstallListener(this));
        }
        // Layout changes of the title or the surface, and scrolling, all move the title relative
        // to the surface, so each of them recomputes the wordmark rectangle.
        if (homeTitle != null) {
            homeTitle.addOnLayoutChangeListener(this::onHomeLayoutChange);
        }
        if (homeMagicSurface != null) {
            homeMagicSurface.addOnLayoutChangeListener(this::onHomeLayoutChange);
        }
        if (homeScroll != null) {
            homeScroll.setOnScrollChangeListener(
                    (v, sx, sy, ox, oy) -> positionMagicWordmark());
        }
        if (homeTitle != null) {
            homeTitle.post(this::positionMagicWordmark);
        }

        homeAppsEmpty.setOnClickListener(this::onHomeActionClick);
        findViewById(R.id.home_apps_view_all).setOnClickListener(this::onAppsViewAllClick);
        findViewById(R.id.home_menu_button).setOnClickListener(this::showHomeMenu);
        findViewById(R.id.home_chat_card).setOnClickListener(this::onHomeSectionClickTwo);
        findViewById(R.id.home_terminal_card).setOnClickListener(this::onShellClick);
        findViewById(R.id.home_claw_card).setOnClickListener(this::onHomeSectionClick);
        findViewById(R.id.home_feedback_card).setOnClickListener(this::onFeedbackClick);
        findViewById(R.id.nav_home).setSelected(true);
        findViewById(R.id.nav_chat).setOnClickListener(this::onHomeNavClick);
        findViewById(R.id.nav_settings).setOnClickListener(this::onHomeSettingsClick);
        FirstRunPreparer.prepareOnce(this);
        // Handles the launching intent once the views exist; the extras it consumes are removed,
        // so later calls with the same intent do nothing.
        handleProductIntent(getIntent());
        handleDebugIntent(getIntent());
    }

    /**
     * Queues at most one pending-install poll, and calls made while one is queued or running are
     * dropped. If the executor has been shut down, the flag is released at once.
     */
    private void dispatchInstalledAppLaunch() {
        if (!installLaunchPollInFlight.compareAndSet(false, true)) return;
        try {
            installLaunchExecutor.execute(this::installLaunchTask);
        } catch (RejectedExecutionException ignored) {
            installLaunchPollInFlight.set(false);
        }
    }

    /**
     * Runs on installLaunchExecutor. The flag is cleared in finally, so a failing poll does not
     * block later ones. The app list is then reloaded on the UI thread to reflect any change in
     * install state.
     */
    private void installLaunchTask() {
        try {
            new ApkInstallWorker(
                    this, InstallerStatusReceiver.class).resumePendingInstall(
                    new HomeInstallListener(this), false, true);
        } finally {
            installLaunchPollInFlight.set(false);
            runOnUiThread(this::dispatchLaunchTask);
        }
    }

    /**
     * Runs on installLaunchExecutor after startActivity succeeded. It stores state 'launched' for
     * the app id with one timestamp for both launch and dispatch, the resolved component in short
     * form, and flags saying the dispatch was verified but visibility was not. An IOException is
     * only logged. The launch flag claimed by launchInstalledApp is released in finally, so no
     * other launch starts until this record is written.
     */
    private void launchInstalledAppTask(
            String appId, ComponentName component) {
        try {
            ApkInstallStore store = new ApkInstallStore(this);
            long now = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("launchedAt", Long.toString(now));
            properties.setProperty("launchDispatchedAt", Long.toString(now));
            properties.setProperty("launchComponent", component.flattenToShortString());
            properties.setProperty("launchDispatchVerified", "true");
            properties.setProperty("launchVisibilityVerified", "false");
            properties.setProperty("launchVisibilityVerification", "unsupported_by_android_app_sandbox");
            store.updateStateById(appId, "launched",
                    "Installed and verified; explicit app launch handed to Android", properties);
            InstallerStatusReceiver.publishInstallObservation(
                    this, new ApkInstallStore(this), appId);
        } catch (IOException error) {
            Log.w("Wishware", "HOME_LAUNCH_HANDOFF_RECORD_FAILED", error);
        } finally {
            installedAppLaunchInFlight.set(false);
        }
    }

    /**
     * Background counterpart for failed launches: marks the app 'failed' with the reason and
     * publishes the observation, ignoring storage errors. Like the success path, it releases the
     * launch flag in finally, which ends the claim made in launchInstalledApp.
     */
    private void recordLaunchFailureTask(
            String appId, String failure) {
        try {
            try {
                new ApkInstallStore(this).updateStateById(
                        appId, "failed", "Installed but launch failed: " + failure, null);
                InstallerStatusReceiver.publishInstallObservation(
                        this, new ApkInstallStore(this), appId);
            } catch (IOException ignored) {
            }
        } finally {
            installedAppLaunchInFlight.set(false);
        }
    }

    /**
     * Runs on its own thread after the confirmation activity was started. The job is touched only
     * if it still has this session id and is in 'installer_open'. The state stays
     * 'installer_open', the message depends on whether the app was installed before, and the
     * dispatched session id and time are added.
     */
    private void installerConfirmationTask(
            String requestId, int sessionId) {
        try {
            InstallJob job = new ApkInstallStore(this).getJob(requestId);
            if (job != null && job.getSessionId() == sessionId && "installer_open".equals(job.getState())) {
                Properties properties = new Properties();
                properties.setProperty("confirmationDispatchedSessionId", Integer.toString(sessionId));
                properties.setProperty("confirmationDispatchedAt", Long.toString(System.currentTimeMillis()));
                ApkInstallStore.updateStateIfMatch(job, "installer_open", "installer_open",
                        job.wasPreviouslyInstalled()
                                ? "Waiting for Android app update approval"
                                : "Waiting for Android app install approval",
                        properties);
            }
        } catch (IOException ignored) {
            // The confirmation has already been started.
        }
    }

    private void onAlviliaLoginClick(View v) {
        AlviliaLoginActivity.startLogin(this);
    }

    private void onHomeSectionClickTwo(View v) {
        WishwareHelpers.openChat(this);
    }

    private void onHomeSectionClick(View v) {
        WishwareHelpers.openClaw(this);
    }

    private void onHomeSettingsClick(View v) {
        WishwareHelpers.openSettings(this);
    }

    private void onFeedbackClick(View v) {
        sendFeedbackEmail();
    }

    /**
     * Subject and body are passed through Uri.encode so spaces and newlines survive as query
     * values. The body leaves blank lines for the user and appends the device maker, model,
     * Android release and API level. ACTION_SENDTO with a mailto URI goes to apps that handle that
     * scheme; with none installed, a toast is shown instead.
     */
    private void sendFeedbackEmail() {
        String body = "Tell me what happened:\n\n\n\n"
                + "---\nWishware 0.1.76\nBuild: 76\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
        Uri uri = Uri.parse("mailto:feedback@support.example"
                + "?subject=" + Uri.encode("Wishware feedback — v0.1.76")
                + "&body=" + Uri.encode(body));
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.home_feedback_no_email, Toast.LENGTH_LONG).show();
        }
    }

    private void onHomeNavClick(View v) {
        WishwareHelpers.openChat(this);
    }

    private void onAppsViewAllClick(View v) {
        WishwareHelpers.launchActivity(this, WishwareAppsActivity.class, null);
    }

    private void onHomeActionClick(View v) {
        WishwareHelpers.openChat(this);
    }

    private void onRenderAppClick(View v) {
        WishwareHelpers.openAccountPage(this);
    }

    /**
     * A runtime failure while opening the account page is logged instead of crashing the click.
     */
    private void onBuyManaClick(View v) {
        try {
            WishwareHelpers.openAccountPage(this);
        } catch (RuntimeException error) {
            Log.w("Wishware", "HOME_MANA_PURCHASE_UNAVAILABLE", error);
        }
    }

    private void onShellClick(View v) {
        WishwareHelpers.launchActivity(this, MainActivity.class,
                "com.dalrarix.wishware.OPEN_LOCAL_SHELL");
    }

    private void onAppCardClick(AppInstallRecord record, View v) {
        launchWishwareApp(record);
    }

    private void onRecentActivityClick(View v) {
        WishwareHelpers.launchActivity(this, WishwareAppsActivity.class, null);
    }

    /**
     * Posted from installLaunchTask, so it may arrive after the activity began finishing; it
     * checks before touching views.
     */
    private void dispatchLaunchTask() {
        if (!initialized || isFinishing()) return;
        refreshHomeApps();
    }

    private boolean resumeInstallerConfirmation(Intent intent) {
        if (!intent.hasExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT")) return false;
        // On API 33 and newer the extra is read through IntentExtras; older releases use the
        // untyped getParcelableExtra.
        Intent confirmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? (Intent) IntentExtras.getConfirmInstallIntent(intent)
                : (Intent) intent.getParcelableExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT");
        String confirmRequestId = InstallerStatusReceiver.confirmationRequestId(intent);
        int confirmSessionId = intent.getIntExtra(
                "com.dalrarix.wishware.extra.CONFIRM_INSTALL_SESSION_ID", -1);
        // All three extras are removed before any check, so a second pass over the same intent
        // fails the hasExtra test and the installer cannot be opened twice.
        intent.removeExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT");
        intent.removeExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_REQUEST_ID");
        intent.removeExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_SESSION_ID");
        ComponentName confirmComponent = confirmIntent == null
                ? null : resolveLaunchComponent(confirmIntent);
        // The embedded intent is started only when all of these hold: the request id has 3 to 96
        // letters, digits, dots, underscores or dashes; the session id is not negative; and the
        // intent resolves to an activity in another package. Once these pass, the method returns
        // true whether or not the start succeeds.
        if (confirmIntent != null && confirmRequestId != null
                && confirmRequestId.matches("[A-Za-z0-9._-]{3,96}") && confirmSessionId >= 0
                && confirmComponent != null
                && !getPackageName().equals(confirmComponent.getPackageName())) {
            // The intent is pinned: the selector is cleared and the component is set to the one
            // just checked, so resolution at start time cannot choose another target. NEW_TASK and
            // every URI permission grant flag the sender set are cleared, so this start grants no
            // URI access.
            confirmIntent.setSelector(null);
            confirmIntent.setComponent(confirmComponent);
            confirmIntent.setFlags(
                    confirmIntent.getFlags() & ~(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            try {
                startActivity(confirmIntent);
                // The store update runs on a new named thread, off the UI thread.
                new Thread(() -> installerConfirmationTask(
                        confirmRequestId, confirmSessionId),
                        "wishware-installer-confirmation").start();
            } catch (RuntimeException error) {
                Log.w("Wishware", "INSTALL_CONFIRMATION_EXPIRED", error);
                // Ask the supervisor to reconcile the recorded install session.
                Context applicationContext = getApplicationContext();
                Intent reconcile = new Intent(applicationContext, ClawSupervisorService.class);
                reconcile.setAction("com.dalrarix.wishware.action.RECONCILE_INSTALL");
                applicationContext.startService(reconcile);
            }
            return true;
        }
        return false;
    }

    /**
     * Only one list reload is queued at a time. This flag is released only after the result is
     * rendered (renderHomeAppsLater), so a reload cannot start while the previous list still waits
     * to be drawn. It shares installLaunchExecutor, so it runs after any poll or launch record
     * already queued.
     */
    private void refreshHomeApps() {
        if (!affairRefreshInFlight.compareAndSet(false, true)) return;
        try {
            installLaunchExecutor.execute(this::refreshHomeAppsTask);
        } catch (RejectedExecutionException ignored) {
            affairRefreshInFlight.set(false);
        }
    }

    /**
     * A read failure counts as no apps, which shows the empty-state view. Failed builds are
     * reported on this background thread before the list goes to the UI thread.
     */
    private void refreshHomeAppsTask() {
        List<AppInstallRecord> installRecords;
        try {
            installRecords = RuntimeDeployer.readAffairs(this);
        } catch (IOException ignored) {
            installRecords = new ArrayList<>();
        }
        reportFailedBuilds(installRecords);
        final List<AppInstallRecord> loaded = installRecords;
        runOnUiThread(() -> renderHomeAppsLater(loaded));
    }

    private void renderHomeAppsLater(List<AppInstallRecord> installRecords) {

        try {
            renderHomeApps(installRecords);
        } finally {
            affairRefreshInFlight.set(false);
        }
    }

    /**
     * markSeen decides whether a record's failure was already reported. Characters other than
     * letters, digits and ". _ : -" become '_', so "build.failed:app 1/x" becomes
     * "build.failed:app_1_x". An empty app id is reported as "failed".
     */
    private void reportFailedBuilds(List<AppInstallRecord> records) {
        for (AppInstallRecord record : records) {
            ProjectStatusSnapshot state = record.installState;
            String appName = record.appId;
            // Records without an install state, or whose build state is not 'failed', are skipped.
            if (state != null && "failed".equals(state.buildState)) {
                // The key is built from the package name, while the tracked event carries the app
                // id; an event is tracked only when markSeen returns true for the key.
                String key = ("build.failed:" + record.packageName).replaceAll("[^A-Za-z0-9._:-]", "_");
                if (EventQueue.getInstance().markSeen(key)) {
                    EventQueue events = EventQueue.getInstance();
                    if (appName.isEmpty()) appName = "failed";
                    events.trackEvent("build.failed", appName);
                }
            }
        }
    }

    /**
     * Without a valid key nothing is fetched: the bar shows state 3, buying is disabled, and
     * manaResolved is set, so a fetch after signing in skips the loading state. With a key, the
     * button is re-enabled even if a fetch is already running. At most one fetch is then queued,
     * and loading state 2 appears only before the first result.
     */
    private void refreshManaBalance() {
        if (manaBar == null) return;
        AlviliaClient client = new AlviliaClient(this);
        if (!client.hasValidKey()) {
            manaResolved = true;
            buyManaButton.setEnabled(false);
            manaBar.setState(3);
            return;
        }
        buyManaButton.setEnabled(true);
        if (!manaRefreshInFlight.compareAndSet(false, true)) return;
        if (!manaResolved) {
            manaBar.setState(2);
        }
        try {
            manaExecutor.execute(() -> loadManaBalance(client));
        } catch (RejectedExecutionException ignored) {
            manaRefreshInFlight.set(false);
        }
    }

    /**
     * Runs on manaExecutor. Both outcomes are posted to the UI thread, and the handler there
     * releases manaRefreshInFlight.
     */
    private void loadManaBalance(AlviliaClient client) {
        try {
            BalanceSnapshot snapshot = client.fetchBalance();
            runOnUiThread(() -> applyManaBalance(snapshot));
        } catch (IOException error) {
            runOnUiThread(() -> manaRefreshFailure(error));
        }
    }

    /**
     * If the activity is going away, only the flag is released.
     */
    private void applyManaBalance(BalanceSnapshot snapshot) {
        if (manaBar == null || isFinishing() || isDestroyed()) {
            manaRefreshInFlight.set(false);
            return;
        }
        // Under the store lock, the stored well (initialized flag, usage day, spent today, well)
        // is advanced with the fetched balance, usage day and spending, and the result is saved at
        // once. commitManaRefill holds the same lock, so their reads and writes cannot interleave.
        ManaWellState state;
        synchronized (manaWellStore) {
            state = ManaWellState.advance(
                    manaWellStore.preferences.getBoolean("initialized", false),
                    manaWellStore.preferences.getString("usage_day", ""),
                    manaWellStore.preferences.getLong("spent_today", 0L),
                    manaWellStore.preferences.getLong("well", 0L),
                    snapshot.balance, snapshot.usageDay, snapshot.spentToday);
            manaWellStore.saveState(
                    state.balance, state.accrued, state.day);
        }
        manaResolved = true;
        // A valid state has cap ≥ 0, 0 ≤ accrued ≤ cap, accrued ≤ FULL_WELL_MANA, balance ≥ 0 and
        // residual = cap − accrued ≥ 0; any other combination throws IllegalArgumentException on
        // the UI thread.
        if (state.cap < 0L || state.accrued < 0L || state.accrued > FULL_WELL_MANA
                || state.balance < 0L || state.residual < 0L
                || state.accrued > state.cap || state.residual != state.cap - state.accrued) {
            throw new IllegalArgumentException("Invalid mana well values");
        }
        // The bar fields are written directly before descriptions, clickability and drawing are
        // refreshed. State 1 set here is also what the refill check below tests for.
        manaBar.stopAnimation(false);
        manaBar.maxWell = state.cap;
        manaBar.wellMana = state.accrued;
        manaBar.wellTarget = FULL_WELL_MANA;
        manaBar.spentToday = state.balance;
        manaBar.reserveMana = state.residual;
        manaBar.state = 1;
        manaBar.updateDescriptions();
        manaBar.updateClickable();
        manaBar.invalidate();
        // A low well is refilled from the reserve; the refill is stored when its animation ends.
        if (state.accrued <= LOW_WELL_MANA && state.residual > 0L) {
            if (state.accrued > FULL_WELL_MANA) {
                throw new IllegalArgumentException("Invalid full well");
            }
            // Example: accrued 50 and residual 3000 (cap 3050) give needed 1950, moved 1950, well
            // 2000, reserve 1050. Accrued 80 and residual 1500 (cap 1580) give needed 1920, moved
            // 1500, well 1580, reserve 0. Because moved is added to one side and taken from the
            // other, well plus reserve still equals cap.
            long needed = FULL_WELL_MANA - state.accrued;
            long moved = Math.min(needed, state.residual);
            long refilledWell = state.accrued + moved;
            long remainingReserve = state.residual - moved;
            ManaWellState updated = new ManaWellState(state.cap, state.day,
                    refilledWell, remainingReserve, state.balance);
            // Given the validation above, each comparison holds: moved is at least 1 because
            // needed is at least 1900 and residual is positive. The bar keeps the current well and
            // reserve as saved values and the refilled ones as pending. It gets a task holding
            // both states with type 2 and schedules its refresh; the flag is released before
            // returning.
            if (manaBar.state == 1 && refilledWell > manaBar.wellMana
                    && refilledWell <= manaBar.wellTarget
                    && remainingReserve >= 0L && remainingReserve < manaBar.reserveMana
                    && refilledWell <= manaBar.maxWell
                    && remainingReserve == manaBar.maxWell - refilledWell) {
                manaBar.stopAnimation(false);
                manaBar.pendingRestore = true;
                manaBar.savedWellMana = manaBar.wellMana;
                manaBar.savedReserve = manaBar.reserveMana;
                manaBar.pendingWellMana = refilledWell;
                manaBar.pendingReserve = remainingReserve;
                manaBar.balanceRequest = new BackgroundActionTask(this, state, updated, 2);
                manaBar.invalidate();
                manaBar.scheduleRefresh();
                manaRefreshInFlight.set(false);
                return;
            }
            throw new IllegalArgumentException("Invalid Mana refill");
        }
        manaRefreshInFlight.set(false);
    }

    /**
     * Stores a refill only if it is consistent with the state it started from. Cap, day and
     * balance must be unchanged, the well must rise and the reserve fall, and well plus reserve
     * must still equal cap. Any mismatch returns without writing. Missing spent and well
     * preferences read as -1, a value a validated state never holds.
     */
    private void commitManaRefill(ManaWellState previous, ManaWellState refilled) {
        ManaWellStore store = manaWellStore;
        synchronized (store) {
            if (previous == null || refilled == null || previous.cap != refilled.cap
                    || !previous.day.equals(refilled.day) || previous.balance != refilled.balance) {
                return;
            }
            if (refilled.accrued <= previous.accrued || refilled.residual >= previous.residual) {
                return;
            }
            if (refilled.accrued > refilled.cap || refilled.residual != refilled.cap - refilled.accrued) {
                return;
            }
            // Only store the refill while the saved well still matches the state it started from.
            String storedDay = store.preferences.getString("usage_day", "");
            long storedSpent = store.preferences.getLong("spent_today", -1L);
            long storedWell = store.preferences.getLong("well", -1L);
            if (previous.day.equals(storedDay) && storedSpent == previous.balance
                    && storedWell == previous.accrued) {
                store.saveState(refilled.balance, refilled.accrued, refilled.day);
            }
        }
    }

    /**
     * An expired sign-in shows the signed-out state 3, disables buying and rechecks runtime
     * status; any other I/O failure shows state 4. Both count as resolved, so the next refresh
     * skips the loading state.
     */
    private void manaRefreshFailure(IOException error) {
        if (manaBar == null || isFinishing() || isDestroyed()) {
            manaRefreshInFlight.set(false);
            return;
        }
        boolean authentication = AlviliaClient.isSignInExpired(error);
        manaResolved = true;
        if (authentication) {
            buyManaButton.setEnabled(false);
            manaBar.setState(3);
            refreshRuntimeStatus();
        } else {
            manaBar.setState(4);
        }
        manaRefreshInFlight.set(false);
    }

    /**
     * If the runtime binary is missing or not executable, 'preparing' is shown and no check is
     * queued, without touching the flag. Otherwise 'checking' is shown and one status fetch is
     * queued on runtimeStatusExecutor.
     */
    private void refreshRuntimeStatus() {
        File binary = RuntimeDeployer.fclawBinary(this);
        if (!binary.isFile() || !binary.canExecute()) {
            renderRuntimeStatus(R.string.home_runtime_preparing,
                    R.color.floof_orange, R.drawable.ask_chip_background);
            return;
        }
        if (!runtimeRefreshInFlight.compareAndSet(false, true)) return;
        renderRuntimeStatus(R.string.home_runtime_checking,
                R.color.floof_orange, R.drawable.ask_chip_background);
        try {
            runtimeStatusExecutor.execute(this::runtimeStatusTask);
        } catch (RejectedExecutionException ignored) {
            runtimeRefreshInFlight.set(false);
        }
    }

    /**
     * An I/O failure becomes a null status, which the UI handler shows as needing attention.
     */
    private void runtimeStatusTask() {
        ClawStatus status = null;
        try {
            status = runtimeGateway.fetchStatus();
        } catch (IOException error) {
            Log.w("Wishware", "HOME_GATEWAY_STATUS_UNAVAILABLE", error);
        }
        final ClawStatus result = status;
        runOnUiThread(() -> onRuntimeStatusResult(result));
    }

    /**
     * The flag is released before the lifecycle check, so a result arriving while finishing still
     * frees it. Mapping: no status gives attention (danger colour, error card); healthy gives
     * ready; not running gives stopped; running but not healthy gives attention.
     */
    private void onRuntimeStatusResult(ClawStatus status) {
        runtimeRefreshInFlight.set(false);
        if (runtimeStatus == null || isFinishing() || isDestroyed()) return;
        if (status == null) {
            renderRuntimeStatus(
                    R.string.home_runtime_attention,
                    R.color.floof_danger, R.drawable.ask_error_card);
        } else if (status.isHealthy()) {
            renderRuntimeStatus(R.string.home_runtime_ready,
                    R.color.floof_success, R.drawable.ask_chip_background);
        } else if (!status.running) {
            renderRuntimeStatus(R.string.home_runtime_stopped,
                    R.color.floof_orange, R.drawable.ask_chip_background);
        } else {
            renderRuntimeStatus(R.string.home_runtime_attention,
                    R.color.floof_danger, R.drawable.ask_error_card);
        }
    }

    /**
     * label is a string resource id; it is resolved for the content description so accessibility
     * reads the same text.
     */
    private void renderRuntimeStatus(int label, int color, int background) {
        runtimeStatus.setText(label);
        runtimeStatus.setContentDescription(getString(label));
        runtimeStatus.setTextColor(getColor(color));
        runtimeStatus.setBackgroundResource(background);
    }

    /**
     * Falls back to the apps list in three cases: the record has no install state or package name;
     * the package manager returns no launch intent for the package; or starting the activity
     * throws.
     */
    private void launchWishwareApp(AppInstallRecord record) {
        ProjectStatusSnapshot state = record.installState;
        if (state == null || state.packageName.isEmpty()) {
            WishwareHelpers.launchActivity(this, WishwareAppsActivity.class, null);
            return;
        }
        Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(state.packageName);
        if (launchIntent == null) {
            WishwareHelpers.launchActivity(this, WishwareAppsActivity.class, null);
            return;
        }
        try {
            startActivity(launchIntent);
        } catch (RuntimeException error) {
            Log.w(
                    "Wishware",
                    "HOME_APP_LAUNCH_UNAVAILABLE " + state.packageName,
                    error);
            WishwareHelpers.launchActivity(
                    this, WishwareAppsActivity.class, null);
        }
    }

    /**
     * Launches only while this activity has window focus and is alive. Those early returns leave
     * the flag untouched, so a later focus gain can poll and try again. While another launch holds
     * the flag, the call is dropped.
     */
    private void launchInstalledApp(
            String appId,
            String launchToken,
            Intent launchIntent) {
        if (!hasWindowFocus() || isFinishing() || isDestroyed()) {
            return;
        }
        if (!installedAppLaunchInFlight.compareAndSet(false, true)) {
            return;
        }
        // Works on a copy so the caller's intent stays unchanged, and accepts only a component
        // whose package equals launchToken.
        Intent intent = new Intent(launchIntent);
        ComponentName component = resolveLaunchComponent(intent);
        if (component == null
                || !launchToken.equals(component.getPackageName())) {
            EventQueue.getInstance().trackEvent("app.launch.failed", "missing_activity");
            recordLaunchFailure(
                    appId, "launcher activity did not resolve to requested package " + launchToken);
            return;
        }
        // The selector is cleared and the checked component and package are set, so the started
        // activity is exactly the one verified. NEW_TASK starts it in its own task.
        intent.setSelector(null);
        intent.setComponent(component);
        intent.setPackage(launchToken);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getAndSet stores this id and returns the previous claim. The claim is static, so every
        // instance of this activity shares it, and it holds only the latest id. If the previous
        // claim was this same id, the launch is skipped. The claim is taken only after the
        // component check passes.
        if (appId.equals(LAST_LAUNCH_REQUEST_CLAIM.getAndSet(appId))) {
            installedAppLaunchInFlight.set(false);
            return;
        }
        try {
            // On a start failure the claim stays set, so this request is not started again; the
            // failure record releases the flag.
            startActivity(intent);
        } catch (RuntimeException failure) {
            EventQueue.getInstance().trackEvent("app.launch.failed", "start_failed");
            recordLaunchFailure(appId, "startActivity failed: " + safeLaunchMessage(failure));
            return;
        }

        // Success is tracked at once. The launch record is written on installLaunchExecutor, which
        // releases the flag when done.
        EventQueue.getInstance().trackEvent("app.launch.succeeded", launchToken);
        try {
            installLaunchExecutor.execute(() -> launchInstalledAppTask(
                    appId, component));
        } catch (RejectedExecutionException ignored) {
            installedAppLaunchInFlight.set(false);
        }
    }

    /**
     * An explicit component is returned as it is; otherwise the default activity match is used.
     * Null means nothing resolved or the match had no activity info, and callers treat it as a
     * failure.
     */
    private ComponentName resolveLaunchComponent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) return component;
        ResolveInfo resolved = getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null && resolved.activityInfo != null) {
            ActivityInfo activityInfo = resolved.activityInfo;
            return new ComponentName(activityInfo.packageName, activityInfo.name);
        }
        return null;
    }

    private void recordLaunchFailure(
            String appId,
            String failure) {
        try {
            installLaunchExecutor.execute(() -> recordLaunchFailureTask(appId, failure));
        } catch (RejectedExecutionException ignored) {
            installedAppLaunchInFlight.set(false);
        }
    }

    /**
     * A null or blank message falls back to the exception's simple class name, for example
     * "SecurityException"; otherwise the text goes through TextSanitizer.sanitizeText with the
     * newline and carriage-return arguments shown. The result becomes part of the recorded failure
     * reason.
     */
    private static String safeLaunchMessage(Throwable failure) {
        String message = failure.getMessage();
        return message == null || message.trim().isEmpty()
                ? failure.getClass().getSimpleName()
                : TextSanitizer.sanitizeText(message, '\n', ' ', '\r', ' ');
    }

    /**
     * The UI font goes to every TextView under home_content except the title, which gets the
     * display font. The magic surface draws its wordmark with the same display font as the native
     * title.
     */
    private void applyHomeTypefaces() {
        homeUiTypeface = getResources().getFont(R.font.wishware_ui);
        Typeface display = getResources().getFont(R.font.wishware_display);
        applyTypeface(findViewById(R.id.home_content), homeUiTypeface);
        homeTitle.setTypeface(display, Typeface.NORMAL);
        homeMagicSurface.setWordmarkTypeface(display);
        manaBar.setTypeface(homeUiTypeface);
    }

    /**
     * Walks the view tree depth first. Each TextView keeps its current style, such as bold or
     * italic, while its family changes, and one with no typeface gets NORMAL. homeTitle is
     * skipped, so its display font stays.
     */
    private void applyTypeface(View view, Typeface family) {
        if (view instanceof TextView && view != homeTitle) {
            TextView text = (TextView) view;
            Typeface style = text.getTypeface();
            text.setTypeface(family, style == null ? Typeface.NORMAL : style.getStyle());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                applyTypeface(group.getChildAt(index), family);
            }
        }
    }

    /**
     * Rebuilds the cards from scratch each time, using at most the first three records in list
     * order. The empty view and the view-all link swap visibility depending on whether the list is
     * empty. Recent activity is built from all records, not only the three shown.
     */
    private void renderHomeApps(List<AppInstallRecord> records) {
        if (homeAppsList == null || homeActivityList == null || homeAppsEmpty == null) return;
        homeAppsList.removeAllViews();
        // A new client is created for each render and asked once whether the route applies.
        boolean mana = new AlviliaClient(this).usesAlviliaRoute();
        int count = Math.min(3, records.size());
        for (int i = 0; i < count; i++) {
            AppInstallRecord record = records.get(i);
            View row = LayoutInflater.from(this).inflate(R.layout.apps_card, homeAppsList, false);
            TextView title = row.findViewById(R.id.apps_card_title);
            TextView status = row.findViewById(R.id.apps_card_status);
            TextView metadata = row.findViewById(R.id.apps_card_metadata);
            ImageView icon = row.findViewById(R.id.apps_card_icon);
            String appName = record.appId;
            title.setText(appName);
            String statusLabel = record.statusLabel();
            // On the Alvilia route, a card needing attention shows as needing mana and opens the
            // account page instead of the app.
            if (mana && "Needs attention".equals(statusLabel)) {
                status.setText(R.string.apps_status_needs_mana);
                status.setTextColor(getColor(R.color.floof_gold));
                metadata.setText(R.string.apps_needs_mana_metadata);
                row.setContentDescription(appName + " · " + getString(R.string.apps_status_needs_mana));
                row.setOnClickListener(this::onRenderAppClick);
            } else {
                status.setText(statusLabel);
                status.setTextColor(statusColor(statusLabel));
                metadata.setText(appMetadata(record));
                row.setContentDescription(appName + " · " + statusLabel);
                row.setOnClickListener(view -> onAppCardClick(record, view));
            }
            bindAppIcon(icon, record);
            // Inflated rows were not present when applyHomeTypefaces ran, so the UI font is
            // applied to each row here.
            applyTypeface(row, homeUiTypeface);
            homeAppsList.addView(row);
        }
        homeAppsEmpty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.home_apps_view_all)).setVisibility(
                records.isEmpty() ? View.GONE : View.VISIBLE);
        renderRecentActivity(records);
    }

    /**
     * Takes events record by record, in each record's order, until six items are collected; the
     * inner break ends the current record and the outer one ends the loop. Each item uses the app
     * id, the humanized code plus the humanized message when present, the event title shortened by
     * shortTimestamp, the version label, and recentStyle's glyph and colour.
     */
    private void renderRecentActivity(List<AppInstallRecord> records) {
        List<RecentActivityItem> items = new ArrayList<>();
        for (AppInstallRecord record : records) {
            for (StatusMessage event : (List<StatusMessage>) record.events) {
                if (items.size() >= 6) break;
                RecentStyle style = recentStyle(event.code, event.message);
                String label = humanize(event.code);
                if (!event.message.isEmpty()) label += " · " + humanize(event.message);
                items.add(new RecentActivityItem(record.appId, label,
                        shortTimestamp(event.title), activityVersion(record),
                        style.glyph, style.color));
            }
            if (items.size() >= 6) break;
        }
        LinearLayout activityList = homeActivityList;
        Typeface typeface = homeUiTypeface;
        View.OnClickListener openApps = this::onRecentActivityClick;
        activityList.removeAllViews();
        // With no events the section is emptied and hidden. Otherwise a header row with the pulse
        // icon, the title and a view-all link comes before the rows.
        if (items.isEmpty()) {
            activityList.setVisibility(View.GONE);
            return;
        }
        activityList.setVisibility(View.VISIBLE);
        activityList.setPadding(WishwareHelpers.dp(this, 14), WishwareHelpers.dp(this, 10),
                WishwareHelpers.dp(this, 14), WishwareHelpers.dp(this, 10));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, WishwareHelpers.dp(this, 3));
        header.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, WishwareHelpers.dp(this, 38)));
        ImageView pulse = new ImageView(this);
        pulse.setImageResource(R.drawable.ic_recent_pulse);
        pulse.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams pulseParams = new LinearLayout.LayoutParams(
                WishwareHelpers.dp(this, 22), WishwareHelpers.dp(this, 22));
        pulseParams.setMarginEnd(WishwareHelpers.dp(this, 8));
        header.addView(pulse, pulseParams);
        header.addView(WishwareHelpers.createLabel(this, typeface,
                        getString(R.string.home_recent_activity_title), 16.0f,
                        getColor(R.color.floof_text), true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView viewAll = WishwareHelpers.createLabel(this, typeface,
                getString(R.string.home_apps_view_all), 12.0f, getColor(R.color.floof_teal), false);
        viewAll.setGravity(Gravity.CENTER);
        viewAll.setPadding(WishwareHelpers.dp(this, 8), WishwareHelpers.dp(this, 7),
                0, WishwareHelpers.dp(this, 7));
        viewAll.setClickable(true);
        viewAll.setFocusable(true);
        viewAll.setOnClickListener(openApps);
        header.addView(viewAll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activityList.addView(header);

        for (int i = 0; i < items.size(); i++) {
            RecentActivityItem item = items.get(i);
            boolean first = i == 0;
            boolean last = i == items.size() - 1;
            // Each row is 58 dp high. The 22 dp badge sits 18 dp from the top, so its centre is at
            // 29 dp, half the row. The 1 dp rail, 10 dp from the left, runs down the badge's
            // centre line.
            int rowHeight = WishwareHelpers.dp(this, 58);
            FrameLayout row = new FrameLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

            // Timeline rail: the first and last rows only draw half of it.
            View rail = new View(this);
            rail.setBackgroundColor(Color.argb(64, 126, 151, 174));
            // First row: rail from 29 dp down, 29 dp long. Last row: from the top, 29 dp long.
            // Middle rows: the full 58 dp. A lone row is both first and last; the
            // last-but-not-first test keeps its rail on the lower half.
            int railTop = first ? WishwareHelpers.dp(this, 29) : 0;
            int railHeight = first || last ? WishwareHelpers.dp(this, 29) : rowHeight;
            FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(
                    WishwareHelpers.dp(this, 1), railHeight);
            railParams.leftMargin = WishwareHelpers.dp(this, 10);
            if (last && !first) railTop = 0;
            railParams.topMargin = railTop;
            row.addView(rail, railParams);

            TextView badge = WishwareHelpers.createLabel(this, typeface, item.glyph, 12.0f,
                    Color.rgb(5, 26, 31), true);
            badge.setGravity(Gravity.CENTER);
            float badgeRadius = WishwareHelpers.dp(this, 99);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setShape(GradientDrawable.RECTANGLE);
            badgeBackground.setColor(item.color);
            badgeBackground.setCornerRadius(badgeRadius);
            badge.setBackground(badgeBackground);
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    WishwareHelpers.dp(this, 22), WishwareHelpers.dp(this, 22));
            badgeParams.topMargin = WishwareHelpers.dp(this, 18);
            row.addView(badge, badgeParams);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Text starts 38 dp in to clear the badge and stops 74 dp from the right, leaving room
            // for the version pill at the end.
            textParams.leftMargin = WishwareHelpers.dp(this, 38);
            textParams.rightMargin = WishwareHelpers.dp(this, 74);
            row.addView(text, textParams);
            TextView title = WishwareHelpers.createLabel(this, typeface, item.title, 13.5f,
                    getColor(R.color.floof_text), true);
            title.setId(R.id.home_activity_title);
            text.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The detail line is item.detail, two spaces, a dot in the item colour, two spaces,
            // then item.time; the span covers exactly the one dot character.
            SpannableStringBuilder detail = new SpannableStringBuilder();
            detail.append(item.detail).append("  ");
            int dot = detail.length();
            detail.append("•");
            detail.setSpan(new ForegroundColorSpan(item.color), dot, dot + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            detail.append("  ").append(item.time);
            TextView detailView = WishwareHelpers.createLabel(this, typeface, "", 11.5f,
                    getColor(R.color.floof_muted), false);
            detailView.setId(R.id.home_activity_detail);
            detailView.setText(detail);
            text.addView(detailView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView version = WishwareHelpers.createLabel(this, typeface, item.version, 10.5f,
                    item.color, true);
            version.setGravity(Gravity.CENTER);
            version.setPadding(WishwareHelpers.dp(this, 9), WishwareHelpers.dp(this, 4),
                    WishwareHelpers.dp(this, 9), WishwareHelpers.dp(this, 4));
            // The pill background is the item colour at alpha 28 of 255, a faint tint behind
            // version text drawn in the full colour.
            int versionTint = Color.argb(28, Color.red(item.color), Color.green(item.color),
                    Color.blue(item.color));
            float versionRadius = WishwareHelpers.dp(this, 99);
            GradientDrawable versionBackground = new GradientDrawable();
            versionBackground.setShape(GradientDrawable.RECTANGLE);
            versionBackground.setColor(versionTint);
            versionBackground.setCornerRadius(versionRadius);
            version.setBackground(versionBackground);
            row.addView(version, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));

            row.setClickable(true);
            row.setFocusable(true);
            // Every row and the header link open the apps list.
            row.setOnClickListener(openApps);
            row.setContentDescription(item.title + ". " + item.detail + ". " + item.time
                    + ". Version " + item.version);
            activityList.addView(row);
        }
    }

    /**
     * Keeps the five characters after the first 'T', for example "aT14:05:33" gives "14:05". A
     * null or empty value gives "recently", and a value without 'T', or with fewer than five
     * characters after it, is returned unchanged.
     */
    private static String shortTimestamp(String raw) {
        if (raw == null || raw.isEmpty()) return "recently";
        int time = raw.indexOf('T');
        return time >= 0 && raw.length() >= time + 6 ? raw.substring(time + 1, time + 6) : raw;
    }

    /**
     * Checks run in order on the lower-cased code and message, so the first match wins: "update
     * failed" gets "!" and "launch_update" gets the refresh glyph. Anything unmatched gets the
     * check mark.
     */
    private RecentStyle recentStyle(String code, String message) {
        String text = ((code == null ? "" : code) + " " +
                (message == null ? "" : message)).toLowerCase();
        if (text.contains("fail") || text.contains("error")
                || text.contains("uninstall") || text.contains("attention")) {
            return new RecentStyle("!", Color.rgb(245, 176, 107));
        }
        if (text.contains("pull") || text.contains("update") || text.contains("sync")) {
            return new RecentStyle("↻", Color.rgb(114, 167, 255));
        }
        if (text.contains("launch") || text.contains("open")) {
            return new RecentStyle("◇", Color.rgb(114, 167, 255));
        }
        return new RecentStyle("✓", Color.rgb(40, 179, 154));
    }

    /**
     * Uses the version name, or the version code when the name is empty. For example, "1.2" gives
     * "v1.2" and "v3" stays "v3"; with both empty, or no install state, it returns "v—".
     */
    private String activityVersion(AppInstallRecord record) {
        ProjectStatusSnapshot state = record.installState;
        String value = state == null ? ""
                : state.versionName.isEmpty() ? state.versionCode : state.versionName;
        if (value.isEmpty()) return "v—";
        return value.startsWith("v") ? value : "v" + value;
    }

    /**
     * The placeholder is set first, so it stays when the package name is empty or the package is
     * not found.
     */
    private void bindAppIcon(ImageView icon, AppInstallRecord record) {
        icon.setImageResource(R.drawable.app_placeholder);
        ProjectStatusSnapshot state = record.installState;
        if (state == null || state.packageName.isEmpty()) return;
        try {
            icon.setImageDrawable(getPackageManager().getApplicationIcon(record.installState.packageName));
        } catch (PackageManager.NameNotFoundException ignored) {
            // The placeholder remains.
        }
    }

    /**
     * Prefers the package with " · v" and the version name, or the version code if the name is
     * empty. Without a version it falls back to the package alone, then "Project" with the project
     * id, then a generic label.
     */
    private String appMetadata(AppInstallRecord record) {
        ProjectStatusSnapshot state = record.installState;
        if (state == null) return "No valid app snapshot yet";
        String project = state.projectId;
        String version = state.versionName;
        String packageName = state.packageName;
        if (version.isEmpty()) version = state.versionCode;
        if (!packageName.isEmpty() && !version.isEmpty()) return packageName + " · v" + version;
        if (!packageName.isEmpty()) return packageName;
        return project.isEmpty() ? "Affair-backed app" : "Project " + project;
    }

    /**
     * Each underscore becomes a space and the next character is upper-cased, as is the first; for
     * example, "build_failed" gives "Build Failed". Other characters are kept, so "app.failed"
     * gives "App.failed". Null or empty gives "Updated".
     */
    private static String humanize(String raw) {
        if (raw == null || raw.isEmpty()) return "Updated";
        StringBuilder output = new StringBuilder(raw.length());
        boolean capitalize = true;
        for (int index = 0; index < raw.length(); index++) {
            char next = raw.charAt(index);
            if (next == '_') {
                output.append(' ');
                capitalize = true;
            } else if (capitalize) {
                output.append(Character.toUpperCase(next));
                capitalize = false;
            } else {
                output.append(next);
            }
        }
        return output.toString();
    }

    /**
     * "Needs attention" and "Building" are shown in orange and every other label in teal.
     */
    private int statusColor(String status) {
        if ("Needs attention".equals(status) || "Building".equals(status)) {
            return getColor(R.color.floof_orange);
        }
        return getColor(R.color.floof_teal);
    }

    /**
     * Gives the title back: clears the presented flag and cancels a running fade, whose end action
     * does not run after a cancel. It then makes the title fully opaque and unsuppressed.
     */
    private void restoreNativeWordmark() {
        homeMagicPresented = false;
        if (homeTitle == null) return;
        homeTitle.animate().cancel();
        homeTitle.setAlpha(1f);
        homeTitle.setVisualSuppressed(false);
    }

    /**
     * Computes the title's box in surface fractions, padded by 10 dp. Example at density 2:
     * padding 20 px; title at (100, 300) and surface at (0, 200) give left 80 and top 80; text
     * width 400 gives right 520; title height 120 gives bottom 240. On a 1080×1920 surface that is
     * about (0.074, 0.042)–(0.481, 0.125). Width comes from the measured text, not the view.
     */
    private void positionMagicWordmark() {
        if (homeMagicSurface == null || homeTitle == null
                || homeMagicSurface.getWidth() <= 0 || homeMagicSurface.getHeight() <= 0
                || homeTitle.getWidth() <= 0 || homeTitle.getHeight() <= 0) return;

        int[] surfaceOnScreen = homeMagicSurface.startLocation;
        int[] titleOnScreen = homeMagicSurface.endLocation;
        homeMagicSurface.getLocationOnScreen(surfaceOnScreen);
        homeTitle.getLocationOnScreen(titleOnScreen);

        float padding = 10f * homeMagicSurface.getResources().getDisplayMetrics().density;
        float left = titleOnScreen[0] - surfaceOnScreen[0] - padding;
        float top = titleOnScreen[1] - surfaceOnScreen[1] - padding;
        float textWidth = homeTitle.getPaint().measureText(homeTitle.getText().toString());
        float right = left + textWidth + padding * 2f;
        float bottom = top + homeTitle.getHeight() + padding * 2f;
        float relativeLeft = left / homeMagicSurface.getWidth();
        float relativeTop = top / homeMagicSurface.getHeight();
        float relativeRight = right / homeMagicSurface.getWidth();
        float relativeBottom = bottom / homeMagicSurface.getHeight();
        HomeMagicRenderer renderer = homeMagicSurface.magicParams;
        // Written with negations, so a NaN coordinate also goes to the empty, disabled blob; a
        // non-empty rectangle is passed with the enabled flag.
        if (!(relativeRight <= relativeLeft) && !(relativeBottom <= relativeTop)) {
            renderer.wordmarkState = new MagicBlob(
                    relativeLeft, relativeTop, relativeRight, relativeBottom, true);
        } else {
            renderer.wordmarkState = new MagicBlob(0f, 0f, 0f, 0f, false);
        }
        homeMagicSurface.requestRedraw(false);
    }

    private void onHomeLayoutChange(View view, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
        positionMagicWordmark();
    }

    /**
     * End action of the fade. If the title is still handed over, it is marked suppressed and its
     * alpha returns to 1. If restoreNativeWordmark ran in between, the flag is false and nothing
     * changes.
     */
    private void presentWordmarkLater() {
        if (homeMagicPresented) {
            homeTitle.setVisualSuppressed(true);
            homeTitle.setAlpha(1f);
        }
    }

    /**
     * Hands the title to the magic surface: marks it presented, cancels any running animation,
     * starts from fully opaque and unsuppressed, and fades the alpha to 0 over 220 ms.
     */
    private void presentMagicWordmark() {
        if (homeTitle == null || isFinishing()) return;
        homeMagicPresented = true;
        homeTitle.animate().cancel();
        homeTitle.setVisualSuppressed(false);
        homeTitle.setAlpha(1f);
        homeTitle.animate().alpha(0f).setDuration(220L)
                .withEndAction(this::presentWordmarkLater).start();
    }

    /**
     * Builds a one-item popup each time it is shown; any item click opens settings.
     */
    private void showHomeMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getString(R.string.app_settings_title));
        menu.setOnMenuItemClickListener(item -> {
            WishwareHelpers.openSettings(this);
            return true;
        });
        menu.show();
    }

    // Static entry points for the listener, runnable and task classes, which name these methods
    // by other names; each hands over to the instance method.
    public static void restoreNativeWordmarkStatic(WishwareActivity activity) { activity.restoreNativeWordmark(); }
    public static void presentMagicWordmarkStatic(WishwareActivity activity) { activity.presentMagicWordmark(); }
    public static void launchInstalledAppStatic(WishwareActivity activity, String requestId, String packageName, Intent intent) { activity.launchInstalledApp(requestId, packageName, intent); }
    /**
     * showManaWell commits a refill, and showManaBalance and manaRefreshFailure are the UI-thread
     * results. refreshManaBalance here runs the blocking fetch, not the dispatcher of the same
     * name, and does not claim the mana flag.
     */
    public static void showManaWell(WishwareActivity activity, ManaWellState previous, ManaWellState refilled) { activity.commitManaRefill(previous, refilled); }
    /**
     * launchResolved and showTextPair write the launch success and failure records; each releases
     * the launch flag when it finishes.
     */
    public static void launchResolved(WishwareActivity activity, String appId, ComponentName component) { activity.launchInstalledAppTask(appId, component); }
    public static void showTextPair(WishwareActivity activity, String appId, String failure) { activity.recordLaunchFailureTask(appId, failure); }
    public static void onBackgroundResult(WishwareActivity activity, String requestId, int sessionId) { activity.installerConfirmationTask(requestId, sessionId); }
    public static void onInstalledAppClick(WishwareActivity activity, AppInstallRecord record, View v) { activity.onAppCardClick(record, v); }
    public static void onRootLayoutChange(WishwareActivity activity, View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) { activity.onHomeLayoutChange(v, l, t, r, b, oldL, oldT, oldR, oldB); }
    public static void onContentLayoutChange(WishwareActivity activity, View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) { activity.onHomeLayoutChange(v, l, t, r, b, oldL, oldT, oldR, oldB); }
    public static void applyClawStatus(WishwareActivity activity, ClawStatus status) { activity.onRuntimeStatusResult(status); }
    public static void showManaBalance(WishwareActivity activity, BalanceSnapshot snapshot) { activity.applyManaBalance(snapshot); }
    public static void manaRefreshFailure(WishwareActivity activity, IOException error) { activity.manaRefreshFailure(error); }
    public static void refreshManaBalance(WishwareActivity activity, AlviliaClient client) { activity.loadManaBalance(client); }
    public static void renderHomeAppsLater(WishwareActivity activity, List<AppInstallRecord> records) { activity.renderHomeAppsLater(records); }
    public static void onHomeSectionClickTwo(WishwareActivity activity, View v) { activity.onHomeSectionClickTwo(v); }
    public static void onFeedbackClick(WishwareActivity activity, View v) { activity.onFeedbackClick(v); }
    public static void onHomeCardClick(WishwareActivity activity, View v) { activity.onHomeSectionClick(v); }
    public static void onHomeSettingsClick(WishwareActivity activity, View v) { activity.onHomeSettingsClick(v); }
    public static void onHomeSectionClick(WishwareActivity activity, View v) { activity.onHomeSectionClick(v); }
    public static void onBuyManaClick(WishwareActivity activity, View v) { activity.onBuyManaClick(v); }
    public static void onHomeNavClick(WishwareActivity activity, View v) { activity.onHomeNavClick(v); }
    public static void onAppsViewAllClick(WishwareActivity activity, View v) { activity.onAppsViewAllClick(v); }
    public static void onHomeMenuClick(WishwareActivity activity, View v) { activity.showHomeMenu(v); }
    public static void onRecentActivityClick(WishwareActivity activity, View v) { activity.onRecentActivityClick(v); }
    public static void onRenderAppClick(WishwareActivity activity, View v) { activity.onRenderAppClick(v); }
    public static void onAlviliaLoginClick(WishwareActivity activity, View v) { activity.onAlviliaLoginClick(v); }
    public static void onHomeActionClick(WishwareActivity activity, View v) { activity.onHomeActionClick(v); }
    public static void onShellClick(WishwareActivity activity, View v) { activity.onShellClick(v); }
    public static void runWordmarkRendering(WishwareActivity activity) { activity.positionMagicWordmark(); }
    /**
     * runHomeAppsRefresh, runInstallSourceLaunch and runCompatibilityCheck run background bodies
     * directly and claim no in-flight flag; the instance dispatchers claim the flags before
     * queueing these bodies.
     */
    public static void runHomeAppsRefresh(WishwareActivity activity) { activity.refreshHomeAppsTask(); }
    public static void runInstallSourceLaunch(WishwareActivity activity) { activity.installLaunchTask(); }
    public static void runInstallSourceCompletion(WishwareActivity activity) { activity.dispatchLaunchTask(); }
    public static void runWordmarkReveal(WishwareActivity activity) { activity.presentWordmarkLater(); }
    public static void runCompatibilityCheck(WishwareActivity activity) { activity.runtimeStatusTask(); }
}
