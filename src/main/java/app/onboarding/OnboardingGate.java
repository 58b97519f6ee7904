/*
 * Decides which onboarding page is active, turns steps into prioritized notice rows, and keeps the
 * app's main screens closed until onboarding is done. Completion needs three things: the stored
 * onboarding state is complete, it is not marked as a first-time install, and provisioning reports
 * ready. requireOnboarding sends any other activity to OnboardingActivity while that is false.
 * syncActivityStates sets each listed activity component to disabled until completion and back to
 * its default enabled state afterwards.
 */
package app.onboarding;

import app.assets.ProvisioningMonitor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ClawActivity;
import com.dalrarix.wishware.ClawConfigActivity;
import com.dalrarix.wishware.ClawToolActivity;
import com.dalrarix.wishware.OnboardingActivity;
import com.dalrarix.wishware.SettingsActivity;
import com.dalrarix.wishware.terminal.MainActivity;

import java.util.ArrayList;

public abstract class OnboardingGate {

    /**
     * Components that syncActivityStates toggles; OnboardingActivity is left out, so onboarding
     * itself stays reachable.
     */
    public static final Class<?>[] ACTIVITIES = {
            ChatActivity.class,
            MainActivity.class,
            ClawActivity.class,
            ClawConfigActivity.class,
            ClawToolActivity.class,
            SettingsActivity.class
    };

    /**
     * After a "failed" status, a selected page (0 or more) wins outright. With no selection, the
     * first unmet step is active: runtimeUnpacked and gatewayHealthy but not workspaceReady gives
     * page 2. Without a failure, pages 2 and up need runtimeUnpacked and gatewayHealthy.
     */
    public static boolean isPageActive(int page, ProvisioningSnapshot snapshot, int selectedPage) {
        if ("failed".equals(snapshot.state)) {
            if (selectedPage == page) return true;
            if (selectedPage >= 0) return false;
            // Steps are checked in order, runtime, gateway, workspace, toolchain, SDK, so the
            // first unmet one is shown; with all five met, page 5 is active.
            int failedPage = !snapshot.runtimeUnpacked
                    ? 0
                    : !snapshot.gatewayHealthy
                    ? 1
                    : !snapshot.workspaceReady
                    ? 2
                    : !snapshot.toolchainReady
                    ? 3
                    : !snapshot.sdkReady
                    ? 4
                    : 5;
            return failedPage == page;
        }
        // Outside a failure, pages 0 and 1 follow only the snapshot, and any selection is ignored
        // for them.
        if (page == 0) return !snapshot.runtimeUnpacked;
        if (page == 1) return snapshot.runtimeUnpacked && !snapshot.gatewayHealthy;
        // With no selection of 2 or more, page 2 is active only until the workspace is ready.
        return snapshot.runtimeUnpacked && snapshot.gatewayHealthy
                && (selectedPage >= 2 ? selectedPage == page : page == 2 && !snapshot.workspaceReady);
    }

    public static void addNotice(
            ArrayList<OnboardingNotice> out,
            boolean completed,
            boolean active,
            ProvisioningSnapshot snapshot,
            boolean pending,
            String message,
            String detail,
            String action) {
        // && binds before ||, so a row gets 3 if completed, otherwise 4 only when it is active and
        // the state is failed or the step is pending, otherwise 2 if active, and 1 if inactive.
        // For example, an active row in a failed snapshot gets 4, and an inactive pending row gets
        // 1.
        int priority = completed ? 3
                : !"failed".equals(snapshot.state) && !pending || !active
                ? active ? 2 : 1
                : 4;
        out.add(new OnboardingNotice(message, detail, action, priority));
    }

    /**
     * Reads the onboarding state file and queries provisioning on every call; nothing is cached.
     */
    public static boolean isOnboardingComplete(ContextWrapper ctx) {
        StoreState state = new OnboardingStateStore(0, ctx.getFilesDir()).read();
        return state.complete && !state.firstTimeInstall
                && new ProvisioningMonitor(ctx).readStatus().ready;
    }

    public static boolean requireOnboarding(Activity activity) {
        // OnboardingActivity itself is never redirected, which prevents it from relaunching itself
        // in a loop.
        if (activity instanceof OnboardingActivity || isOnboardingComplete(activity)) return false;
        Intent intent = new Intent(activity, OnboardingActivity.class);
        // The flags bring an existing onboarding instance to the front instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("wishware_onboarding_mandatory", true);
        activity.startActivity(intent);
        // True tells the caller that it redirected the user.
        return true;
    }

    public static void syncActivityStates(ContextWrapper ctx) {
        boolean complete = isOnboardingComplete(ctx);
        PackageManager pm = ctx.getPackageManager();
        int desired = complete ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        for (Class<?> activity : ACTIVITIES) {
            ComponentName component = new ComponentName(ctx, activity);
            // The setting is written only when it differs, and DONT_KILL_APP keeps the process
            // running when a component changes.
            if (pm.getComponentEnabledSetting(component) != desired) {
                pm.setComponentEnabledSetting(component, desired,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
