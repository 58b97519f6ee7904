/*
 * Runs one of six static `WishwareActivity` routines on the stored activity, chosen by `mode`, so
 * a single Runnable type can be posted for each home screen step. Modes 0 to 4 map to wordmark
 * rendering, home apps refresh, install source launch, install source completion and wordmark
 * reveal. Any other value runs the compatibility check.
 */
package com.dalrarix.wishware;

public final class WishwareActionTask implements Runnable {

    public final int mode;
    public final WishwareActivity activity;

    public WishwareActionTask(WishwareActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                WishwareActivity.runWordmarkRendering(activity);
                break;
            case 1:
                WishwareActivity.runHomeAppsRefresh(activity);
                break;
            case 2:
                WishwareActivity.runInstallSourceLaunch(activity);
                break;
            case 3:
                WishwareActivity.runInstallSourceCompletion(activity);
                break;
            case 4:
                WishwareActivity.runWordmarkReveal(activity);
                break;
            default:
                // Mode 5 and any other unlisted value, including negatives, reach this branch.
                WishwareActivity.runCompatibilityCheck(activity);
                break;
        }
    }

}
