/*
 * Self-repeating polls posted on the settings screen's handler; each run reposts itself only while
 * the screen is resumed, so the loop ends once it is not. Kind 0 runs every 2000 ms and queues
 * SettingsBackgroundTask kind 3 once, when remoteAccess exists, with remoteStarted preventing a
 * second start. The other kind runs every 1000 ms to refresh update status. It stops as soon as
 * advanced mode is on or updateStatus is null.
 */
package com.dalrarix.wishware;

/**
 * Periodic polling tasks for {@link SettingsActivity}, selected by {@code kind}.
 */
public final class SettingsPollTask implements Runnable {
    public final int kind;

    public final SettingsActivity activity;

    public SettingsPollTask(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Keeps polling after starting remote access, as long as the screen stays resumed.
                if (activity.resumed) {
                    if (!activity.remoteStarted
                            && activity.remoteAccess != null) {
                        activity.remoteStarted = true;
                        activity.executor.execute(new SettingsBackgroundTask(activity, 3));
                    }
                    activity.handler.postDelayed(this, 2000L);
                }
                return;
            }
            default:
                // All three conditions must hold for both the refresh and the repost; if any one
                // fails, polling stops until something posts this task again.
                if (activity.resumed
                        && !activity.advancedMode
                        && activity.updateStatus != null) {
                    activity.refreshUpdateStatus();
                    activity.handler.postDelayed(this, 1000L);
                }
                return;
        }
    }
}
