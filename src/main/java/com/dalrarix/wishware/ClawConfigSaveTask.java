/*
 * Worker job that deletes or saves the auth entry named configSource through configStore, then
 * reports to the UI thread. It posts UiUpdateTask kind 1 on success or ConfigErrorReporter kind 3
 * on IOException, both with the same request number.
 */
package com.dalrarix.wishware;

import java.io.IOException;

/**
 * Deletes or writes a config file off the main thread and reports back to the activity.
 */
public final class ClawConfigSaveTask implements Runnable {
    public final ClawConfigActivity activity;
    /**
     * When true, the entry is deleted and content is not used; when false, content is saved under
     * configSource.
     */
    public final boolean file;
    public final String configSource;
    public final String content;
    /**
     * Passed unchanged to whichever follow-up is posted.
     */
    public final int expectedRequest;

    public ClawConfigSaveTask(ClawConfigActivity activity, boolean file, String configSource, String content, int expectedRequest) {
        this.activity = activity;
        this.file = file;
        this.configSource = configSource;
        this.content = content;
        this.expectedRequest = expectedRequest;
    }

    @Override
    public final void run() {
        final String content = this.content;
        final ClawConfigActivity a = activity;
        final boolean file = this.file;
        final String configSource = this.configSource;
        final int expectedRequest = this.expectedRequest;
        try {
            if (file) {
                a.configStore.deleteAuth(configSource);
            } else {
                a.configStore.saveAuth(configSource, content);
            }
            a.runOnUiThread(new UiUpdateTask(a, expectedRequest, file, configSource, 1));
        } catch (final IOException error) {
            a.runOnUiThread(new ConfigErrorReporter(a, expectedRequest, error, 3));
        }
    }
}
