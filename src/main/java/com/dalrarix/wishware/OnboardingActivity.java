/*
 * Runs the first-run onboarding screen, which has three pages: welcome, preparing and keys. It
 * picks the page to show from the persisted StoreState in stateStore and from the readiness
 * snapshot that ProvisioningMonitor.readStatus returns. onCreate builds six checklist rows, and
 * renderProgress fills them from the readiness items. Three StepTicker runnables are queued on a
 * main-thread Handler: the welcome one by updateScreen, and the other two in onResume, which
 * onPause removes again. finishOnboarding and advancePreparing write progress to the store before
 * routing to the main or settings screen, and they do nothing while readiness is not ready.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.EventQueue;
import app.assets.ProvisioningMonitor;
import app.dispatch.WishwareHelpers;
import app.onboarding.FirstRunPreparer;
import app.onboarding.OnboardingGate;
import app.onboarding.OnboardingNotice;
import app.onboarding.OnboardingReadiness;
import app.onboarding.OnboardingStateStore;
import app.onboarding.StoreState;

import com.dalrarix.wishware.onboarding.OnboardingSweepProgressView;

import java.io.IOException;
import java.util.ArrayList;

public final class OnboardingActivity extends Activity {
    public static final int DEFAULT_CODE = 0;
    /**
     * These values are compared with StoreState.page and passed to stateStore.advance, so
     * renumbering them changes which page a stored step resumes on.
     */
    private static final int STEP_WELCOME = 1;
    private static final int STEP_PREPARING = 2;
    private static final int STEP_KEYS = 3;
    private static final int STEP_COMPLETE = 4;
    private static final int STEP_ENVIRONMENT = 5;
    // Checklist item states as held in OnboardingNotice.state.
    private static final int STATE_PENDING = 1;
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_COMPLETE = 3;
    private static final int STATE_FAILED = 4;
    private static final String WELCOME_TEXT = "welcome to wishware";
    /**
     * Delay before the welcome ticker's first run when updateScreen starts the typed welcome.
     */
    private static final long TYPE_DELAY_MS = 55L;
    /**
     * Bound to the main looper, so queued tickers run on the UI thread; onDestroy clears every
     * pending callback on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds exactly the six rows built in onCreate; renderProgress pairs row i with
     * status.items.get(i), so items needs at least six entries.
     */
    public final ArrayList<ChecklistRow> checklistRows = new ArrayList<>();
    public OnboardingStateStore stateStore;
    public OnboardingStateStore secondaryStore;
    public ProvisioningMonitor gate;
    public OnboardingReadiness progress;
    public View welcomePage;
    public View preparingPage;
    public View keysPage;
    public TextView welcomeText;
    public Button welcomeNext;
    public TextView progressLabel;
    public OnboardingSweepProgressView sweepProgress;
    public View completionPanel;
    public TextView storageText;
    public View failurePanel;
    public TextView failureText;
    public Button retryButton;
    public Button preparingNext;
    /**
     * In this file screen is only ever set to STEP_WELCOME, STEP_PREPARING or STEP_KEYS; a stored
     * STEP_COMPLETE or STEP_ENVIRONMENT is mapped to STEP_KEYS.
     */
    public int screen;
    public boolean destroyed;
    /**
     * Reset each time updateScreen shows the welcome page, so the spoken announcement happens once
     * per showing.
     */
    public boolean welcomeAnnounced;
    /**
     * Signature of the last status drawn by renderProgress; a real signature always contains ':'
     * separators, so resetting this to "" forces the next render to redraw.
     */
    public String lastProgressKey = "";
    /**
     * Last screen reported to analytics; 0 (DEFAULT_CODE) means nothing reported, which lets the
     * next reportPresentedScreen send again.
     */
    public int presentedScreen;
    public final StepTicker welcomeRunnable = new StepTicker(this, 0);
    public final StepTicker preparingRunnable = new StepTicker(this, 1);
    public final StepTicker keysRunnable = new StepTicker(this, 2);

@Override
public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent so that later getIntent calls see this one.
        setIntent(intent);
        if (intent.getBooleanExtra("wishware_alvilia_login_succeeded", false)) {
            // Removes the login flag before finishing, so a later read of this same intent does
            // not finish onboarding again.
            intent.removeExtra("wishware_alvilia_login_succeeded");
            finishOnboarding();
            return;
        }
        // Reloads readiness first, because the checks below and renderProgress both use the cached
        // progress field.
        progress = gate.readStatus();
        final StoreState state = stateStore.read();
        if (state.complete && progress.ready) {
            WishwareHelpers.openSettings(this);
            finish();
            return;
        }
        // Completed but not ready falls back to the preparing page; if onboarding is not complete,
        // the current page is kept.
        if (state.complete) screen = STEP_PREPARING;
        updateScreen();
    }

public final void finishOnboarding() {
        // Completion is persisted only when provisioning is ready; otherwise the user is sent back
        // to the preparing page and nothing is written.
        progress = gate.readStatus();
        if (!progress.ready) {
            screen = STEP_PREPARING;
            updateScreen();
            return;
        }
        try {
            // The completion flag is written before the event, the activity sync and navigation;
            // if the write throws, none of these run and the activity stays open.
            stateStore.complete();
            EventQueue.getInstance().trackEvent("onboarding.completed", "true");
            OnboardingGate.syncActivityStates(this);
            WishwareHelpers.openMain(this);
            finish();
        } catch (IOException | IllegalStateException failure) {
            Log.e("Wishware", "ONBOARDING_FINISH_FAILED", failure);
        }
    }

@Override
public final void onResume() {
        super.onResume();
        reportPresentedScreen();
        // Removing before posting keeps at most one copy of each ticker queued when onResume runs
        // again without a pause in between.
        handler.removeCallbacks(preparingRunnable);
        handler.post(preparingRunnable);
        handler.removeCallbacks(keysRunnable);
        handler.post(keysRunnable);
    }

public final void advancePreparing() {
        progress = gate.readStatus();
        // Does nothing while provisioning is not ready, so the button has no effect until
        // status.ready is true.
        if (!progress.ready) return;
        try {
            // If another path already marked onboarding complete, go straight to settings rather
            // than moving back to the keys page.
            if (stateStore.read().complete) {
                WishwareHelpers.openSettings(this);
                finish();
                return;
            }
            stateStore.advance(STEP_PREPARING, true);
            screen = STEP_KEYS;
            updateScreen();
        } catch (IOException | IllegalStateException failure) {
            Log.e("Wishware", "ONBOARDING_PREPARING_ADVANCE_FAILED", failure);
        }
    }

public final void reportPresentedScreen() {
        // Deduplicates analytics: each screen is reported once until onPause resets
        // presentedScreen; the keys screen is never reported.
        if (screen == presentedScreen) return;
        presentedScreen = screen;
        if (screen == STEP_WELCOME) EventQueue.getInstance().trackEvent("screen.presented", "onboarding.welcome");
        else if (screen == STEP_PREPARING) EventQueue.getInstance().trackEvent("screen.presented", "onboarding.preparing");
    }

public final void updateScreen() {
        // Stops any welcome typing in progress first, so switching away from the welcome page also
        // cancels its animation.
        handler.removeCallbacks(welcomeRunnable);
        welcomePage.setVisibility(screen == STEP_WELCOME ? View.VISIBLE : View.GONE);
        preparingPage.setVisibility(screen == STEP_PREPARING ? View.VISIBLE : View.GONE);
        keysPage.setVisibility(screen == STEP_KEYS ? View.VISIBLE : View.GONE);
        if (screen == STEP_WELCOME) {
            welcomeAnnounced = false;
            // The typed welcome only plays before welcomeSeen is stored and when system animations
            // are on; otherwise the full text and button appear at once.
            if (!stateStore.read().welcomeSeen && !motionDisabled()) {
                welcomeText.setText("");
                // Hides the half-typed text from accessibility services until showWelcome restores
                // it.
                welcomeText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                welcomeNext.setVisibility(View.INVISIBLE);
                handler.postDelayed(welcomeRunnable, TYPE_DELAY_MS);
            } else {
                welcomeText.setText(WELCOME_TEXT);
                showWelcome();
            }
        } else if (screen == STEP_PREPARING) {
            // Clears the signature so renderProgress redraws the checklist even if the status has
            // not changed since it was last drawn.
            lastProgressKey = "";
            progressLabel.setText(R.string.onboarding_install_output_waiting);
            renderProgress(progress);
        }
        reportPresentedScreen();
    }

private boolean motionDisabled() {
        try {
            // A missing setting defaults to 1.0; only an animator duration scale of exactly 0
            // counts as motion disabled.
            return Settings.Global.getFloat(
                    getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f
            ) == 0.0f;
        } catch (RuntimeException ignored) {
            // If the setting cannot be read, motion is treated as enabled.
            return false;
        }
    }

public final void showWelcome() {
        // Ignored unless the welcome page is current, so a late call cannot change another page.
        if (screen != STEP_WELCOME) return;
        handler.removeCallbacks(welcomeRunnable);
        welcomeText.setText(WELCOME_TEXT);
        welcomeText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        welcomeNext.setVisibility(View.VISIBLE);
        try {
            final OnboardingStateStore store = stateStore;
            // Locks the store across read and write so the other fields are rewritten unchanged
            // while only welcomeSeen becomes true.
            synchronized (store) {
                final StoreState state = store.read();
                store.write(new StoreState(
                        state.page, true, state.complete, state.firstTimeInstall
                ));
            }
        } catch (IOException failure) {
            // A failed write is only logged; welcomeSeen stays false on disk, so the typed
            // animation can play again next time.
            Log.w("Wishware", "ONBOARDING_ANIMATION_STATE_FAILED", failure);
        }
        if (!welcomeAnnounced) {
            welcomeAnnounced = true;
            welcomeText.announceForAccessibility(WELCOME_TEXT);
            welcomeText.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        }
    }

public final void renderProgress(OnboardingReadiness status) {
        // Builds a signature of every displayed field, for example readyCount 2, not ready, no
        // failure and empty message with two items gives
        // "2:false:false:|COMPLETE:Open|ACTIVE:Wait"; an identical signature skips all view
        // updates.
        final StringBuilder key = new StringBuilder(256);
        key.append(status.readyCount).append(':')
                .append(status.ready).append(':')
                .append(status.mandatoryFailure).append(':').append(status.failureMessage);
        for (OnboardingNotice notice : status.items) {
            key.append('|');
            switch (notice.state) {
                case STATE_PENDING -> key.append("PENDING");
                case STATE_ACTIVE -> key.append("ACTIVE");
                case STATE_COMPLETE -> key.append("COMPLETE");
                case STATE_FAILED -> key.append("FAILED");
                default -> key.append("null");
            }
            key.append(':').append(notice.actionLabel);
        }
        final String newKey = key.toString();
        if (newKey.equals(lastProgressKey)) return;
        lastProgressKey = newKey;
        sweepProgress.setProgress(status.readyCount);
        sweepProgress.setActive(!status.mandatoryFailure
                && status.items.stream().anyMatch(item -> item.state == STATE_ACTIVE));
        sweepProgress.setContentDescription(status.ready
                ? getString(R.string.onboarding_progress_complete_accessibility)
                : getString(R.string.onboarding_progress_steps_accessibility, status.readyCount));
        // Usable bytes in the app files directory; a result of 0 shows the generic preparing text
        // instead of a size.
        final long availableBytes = getFilesDir().getUsableSpace();
        storageText.setText(availableBytes > 0L
                ? getString(R.string.onboarding_available_space, Formatter.formatFileSize(this, availableBytes))
                : getString(R.string.onboarding_preparing_space));

        // Iterates over the rows rather than the items, so extra items beyond six are not shown.
        for (int index = DEFAULT_CODE; index < checklistRows.size(); index++) {
            final ChecklistRow row = checklistRows.get(index);
            final OnboardingNotice notice = status.items.get(index);
            row.title.setText(notice.title);
            row.detail.setText(notice.summary);
            row.action.setText(notice.actionLabel);
            final String symbol;
            final int color;
            // Pending and any unrecognised state share the default hollow circle and muted colour.
            switch (notice.state) {
                case STATE_ACTIVE -> {
                    symbol = "•••";
                    color = R.color.floof_teal;
                }
                case STATE_COMPLETE -> {
                    symbol = "✓";
                    color = R.color.floof_success;
                }
                case STATE_FAILED -> {
                    symbol = "!";
                    color = R.color.floof_danger;
                }
                default -> {
                    symbol = "○";
                    color = R.color.floof_muted;
                }
            }
            row.icon.setText(symbol);
            row.icon.setTextColor(getColor(color));
            row.action.setTextColor(getColor(color));
            // Only pending items hide their action line; the active, complete and failed states
            // show it in the state colour.
            row.action.setVisibility(notice.state == STATE_PENDING ? View.GONE : View.VISIBLE);
            // The row's spoken description joins title, state word and action label, e.g. "Keys.
            // active. Wait".
            row.row.setContentDescription(notice.title + ". " + switch (notice.state) {
                case STATE_PENDING -> "pending";
                case STATE_ACTIVE -> "active";
                case STATE_COMPLETE -> "complete";
                case STATE_FAILED -> "failed";
                default -> throw new NullPointerException();
            } + ". " + notice.actionLabel);
        }
        completionPanel.setVisibility(status.ready ? View.VISIBLE : View.GONE);
        // The continue button is enabled only when status.ready is true, which matches the check
        // in advancePreparing.
        preparingNext.setEnabled(status.ready);
        preparingNext.setText(status.ready ? R.string.onboarding_continue_setup : R.string.onboarding_next);
        failurePanel.setVisibility(status.mandatoryFailure ? View.VISIBLE : View.GONE);
        failureText.setText(status.failureMessage);
    }

public final int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 14dp at density 2.75 is 38.5, which becomes 39px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

/**
 * size is in sp; weight is a Typeface style constant such as BOLD or NORMAL, applied to the app
 * font.
 */
public final TextView createTextView(int size, int weight) {
        final TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTypeface(Typeface.create(getResources().getFont(R.font.wishware_ui), weight));
        textView.setTextColor(getColor(R.color.floof_text));
        return textView;
    }

@Override
public final void onBackPressed() {
        // Back sends the task to the background instead of finishing, so onboarding cannot be
        // dismissed with Back.
        moveTaskToBack(true);
    }

@Override
public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_onboarding);
        stateStore = new OnboardingStateStore(0, getFilesDir());
        gate = new ProvisioningMonitor(this);
        secondaryStore = new OnboardingStateStore(1, getFilesDir());
        progress = gate.readStatus();
        welcomePage = findViewById(R.id.onboarding_welcome_page);
        preparingPage = findViewById(R.id.onboarding_preparing_page);
        keysPage = findViewById(R.id.onboarding_keys_page);
        welcomeText = findViewById(R.id.onboarding_welcome_text);
        welcomeNext = findViewById(R.id.onboarding_welcome_next);
        progressLabel = findViewById(R.id.onboarding_progress_label);
        sweepProgress = findViewById(R.id.onboarding_progress);
        // A maximum of 6 matches the six checklist rows built below.
        sweepProgress.setMaximum(6);
        sweepProgress.setMotionEnabled(!motionDisabled());
        completionPanel = findViewById(R.id.onboarding_completion_panel);
        storageText = findViewById(R.id.onboarding_preparing_storage);
        failurePanel = findViewById(R.id.onboarding_failure_panel);
        failureText = findViewById(R.id.onboarding_failure_text);
        retryButton = findViewById(R.id.onboarding_retry);
        preparingNext = findViewById(R.id.onboarding_preparing_next);
        // Each listener receives an integer code that tells it which control it is attached to,
        // from 0 to 6.
        welcomePage.setOnClickListener(new OnboardingClickListener(this, 0));
        welcomeNext.setOnClickListener(new OnboardingClickListener(this, 1));
        preparingNext.setOnClickListener(new OnboardingClickListener(this, 2));
        findViewById(R.id.onboarding_completion_next).setOnClickListener(new OnboardingClickListener(this, 3));
        findViewById(R.id.onboarding_keys_next).setOnClickListener(new OnboardingClickListener(this, 4));
        findViewById(R.id.onboarding_keys_skip).setOnClickListener(new OnboardingClickListener(this, 5));
        retryButton.setOnClickListener(new OnboardingClickListener(this, 6));
        final LinearLayout checklist = findViewById(R.id.onboarding_checklist);
        for (int index = DEFAULT_CODE; index < 6; index++) {
            final LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
            row.setBackgroundResource(R.drawable.panel_background);
            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.bottomMargin = dpToPx(9);
            checklist.addView(row, rowParams);
            final LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.TOP);
            row.addView(header, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            final TextView icon = createTextView(19, Typeface.BOLD);
            icon.setGravity(Gravity.CENTER);
            // The 34dp icon column is why the detail and action lines below are indented by 34dp
            // to line up under the title.
            header.addView(icon, new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)));
            final TextView title = createTextView(16, Typeface.BOLD);
            final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            );
            titleParams.topMargin = dpToPx(5);
            header.addView(title, titleParams);
            final TextView detail = createTextView(13, Typeface.NORMAL);
            detail.setTextColor(getColor(R.color.floof_muted));
            final LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            detailParams.leftMargin = dpToPx(34);
            detailParams.topMargin = dpToPx(3);
            row.addView(detail, detailParams);
            final TextView action = createTextView(12, Typeface.BOLD);
            action.setTextColor(getColor(R.color.floof_teal));
            final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            actionParams.leftMargin = dpToPx(34);
            actionParams.topMargin = dpToPx(7);
            row.addView(action, actionParams);
            checklistRows.add(new ChecklistRow(row, icon, title, detail, action));
        }
        // Runs before the state is read, so the page choice below sees whatever it prepares.
        FirstRunPreparer.prepareOnce(this);
        final StoreState state = stateStore.read();
        // Decision order matters: a login success finishes first, then completed but not ready
        // goes to preparing, then completed goes to settings; otherwise the stored page is used.
        if (getIntent().getBooleanExtra(
                "wishware_alvilia_login_succeeded",
                false
        )) {
            finishOnboarding();
            return;
        } else if (state.complete && !progress.ready) {
            screen = STEP_PREPARING;
        } else if (state.complete) {
            WishwareHelpers.openSettings(this);
            finish();
            return;
        } else {
            // The stored step decides which page to resume on.
            screen = switch (state.page) {
                case STEP_PREPARING -> STEP_PREPARING;
                case STEP_KEYS, STEP_COMPLETE -> STEP_KEYS;
                case STEP_ENVIRONMENT -> STEP_KEYS;
                default -> STEP_WELCOME;
            };
        }
        updateScreen();
    }

@Override
public final void onPause() {
        // Resetting presentedScreen makes the next resume report the screen again.
        presentedScreen = DEFAULT_CODE;
        // Only the two tickers started in onResume are removed here; the welcome ticker is left
        // queued.
        handler.removeCallbacks(preparingRunnable);
        handler.removeCallbacks(keysRunnable);
        super.onPause();
    }

@Override
public final void onDestroy() {
        destroyed = true;
        // A null token removes every queued callback and message, including the welcome ticker,
        // after the destroyed flag is set.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
