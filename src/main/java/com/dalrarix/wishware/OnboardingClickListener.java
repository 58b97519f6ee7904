/*
 * Handles clicks on the onboarding screens, one listener per button, with action picking the step.
 * Action 0 shows the welcome, 1 moves to the preparing screen, 2 and 3 advance preparation, 4
 * starts login once setup is ready, 5 finishes onboarding, and any other value retries a failed
 * preparation. Several actions set the activity's screen and progress fields directly and then
 * call updateScreen.
 */
package com.dalrarix.wishware;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.analytics.EventQueue;
import app.assets.CoreAssetInstaller;
import app.assets.ProvisioningMonitor;
import app.dispatch.TaskRunnable;
import app.onboarding.FirstRunPreparer;

import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;

import java.io.IOException;

public final class OnboardingClickListener implements View.OnClickListener {
    public final int action;
    public final OnboardingActivity activity;
    public OnboardingClickListener(OnboardingActivity target, int action) {
        this.action = action;
        this.activity = target;
    }
    @Override
    public final void onClick(View view) {
    OnboardingActivity activity = this.activity;
    switch (action) {
    case 0:
        activity.showWelcome();
        return;

    case 1:
        try {
            // A failure is only logged. If it comes after screen was set, the screen field is 2
            // but updateScreen is never called.
            activity.stateStore.advance(1, false);
            activity.screen = 2;
            activity.progress = activity.gate.readStatus();
            activity.updateScreen();
        } catch (IOException|IllegalStateException e) {
            Log.e("Wishware", "ONBOARDING_WELCOME_ADVANCE_FAILED", e);
        }
        return;

    case 2:
        activity.advancePreparing();
        return;

    case 3:
        activity.advancePreparing();
        return;

    case 4:
        // Readiness is re-read at click time rather than taken from the cached progress; if setup
        // is not ready, the user goes back to the preparing screen.
        activity.progress = activity.gate.readStatus();
        if (activity.progress.ready) {
            AlviliaLoginActivity.startLogin(activity);
        } else {
            activity.screen = 2;
            activity.updateScreen();
        }
        return;

    case 5:
        activity.finishOnboarding();
        return;

    default:
        // The button is disabled and the failure panel hidden first, so the button can't be tapped
        // again while the retry starts.
        activity.retryButton.setEnabled(false);
        activity.failurePanel.setVisibility(View.GONE);
        EventQueue.getInstance().trackEvent("onboarding.retry", "true");
        Context context = activity.getApplicationContext();
        // The running status is written only when provisioning is not already ready; a failed
        // write is logged and the retry still goes ahead.
        if (!new ProvisioningMonitor(context).readStatus().ready) {
            try {
                CoreAssetInstaller.writeStatus(context, "app-builder", "running", "retry", "Resuming from completed preparation steps");
            } catch (IOException e) {
                Log.e("Wishware", "WISHWARE_PREPARATION_RETRY_STATE_WRITE_FAILED", e);
            }
        }
        FirstRunPreparer.prepareOnce(activity);
        activity.handler.postDelayed(new TaskRunnable(activity, 2), 1000L);
        return;
    }
    }
}
