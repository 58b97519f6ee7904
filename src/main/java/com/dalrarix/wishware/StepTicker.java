/*
 * Timer callbacks for OnboardingActivity that repost themselves on the activity's handler until it
 * is destroyed. Mode 0 types the welcome text one character at a time, mode 1 re-reads setup
 * readiness into the shared progress field every second, and any other mode shows the last line of
 * the install log in the progress label every 50 ms.
 */
package com.dalrarix.wishware;

import app.onboarding.OnboardingReadiness;

public final class StepTicker implements Runnable {
    public final int mode;
    public final OnboardingActivity activity;
    public StepTicker(OnboardingActivity target, int mode) {
        this.mode = mode;
        this.activity = target;
    }
    @Override
    public final void run() {
        switch (mode) {
        case 0:
        final String welcomeMessage = "welcome to wishware";
        OnboardingActivity activity = this.activity;
        // The loop stops when the activity is gone or the user has left screen 1. The text's own
        // length is the cursor, so 19 characters take 19 ticks of 55 ms, about one second, before
        // showWelcome.
        if (activity.destroyed || activity.screen != 1) return;
        int count = activity.welcomeText.getText().length();
        if (count >= welcomeMessage.length()) {
            activity.showWelcome();
        } else {
            activity.welcomeText.setText(welcomeMessage.substring(0, count + 1));
            activity.handler.postDelayed(this, 55L);
        }
        return;

        case 1:
        activity = this.activity;
        if (activity.destroyed) return;
        activity.progress = activity.gate.readStatus();
        // Readiness is polled on every screen but drawn only on screen 2.
        if (activity.screen == 2) {
            activity.renderProgress(activity.progress);
        }
        activity.handler.postDelayed(this, 1000L);
        return;

        default:
        activity = this.activity;
        if (activity.destroyed) return;
        if (activity.screen == 2) {
            // Show the last non-empty line from the tail of the install log
            java.io.File file = activity.secondaryStore.stateFile;
            String line = "";
            if (file.isFile()) {
                try (java.io.RandomAccessFile input = new java.io.RandomAccessFile(file, "r")) {
                    long fileLength = input.length();
                    if (fileLength > 0L) {
                        // Only the last 2048 bytes are read, so a longer line starts part way
                        // through, and a UTF-8 character cut at the chunk start decodes as a
                        // replacement character.
                        int bytesToRead = (int)Math.min(fileLength, 2048L);
                        byte[] chunk = new byte[bytesToRead];
                        input.seek(fileLength - bytesToRead);
                        input.readFully(chunk);
                        String text = new String(chunk, java.nio.charset.StandardCharsets.UTF_8);
                        int end = text.length();
                        // Trailing line breaks are skipped first. For example, a tail of "a\nbuild
                        // ok\n\n" leaves end just after "ok", and the scan back stops at the
                        // earlier '\n', giving "build ok".
                        while (end > 0) {
                            char value = text.charAt(end - 1);
                            if (value != '\n' && value != '\r') break;
                            end--;
                        }
                        if (end == 0) {
                            line = "";
                        } else {
                            int start = end - 1;
                            while (start >= 0) {
                                char value = text.charAt(start);
                                if (value == '\n' || value == '\r') break;
                                start--;
                            }
                            line = text.substring(start + 1, end);
                            // Long lines keep their last 240 characters, which hold the most
                            // recent output.
                            if (line.length() > 240) {
                                line = line.substring(line.length() - 240);
                            }
                        }
                    }
                } catch (java.io.IOException ignored) {
                    line = "";
                }
            }
            OnboardingReadiness progress = activity.progress;
            // Once setup is ready, the fixed completion text replaces the log line. setText runs
            // only when the text would change, and an empty line leaves the label as it is.
            if (progress != null && progress.ready) {
                String completed = activity.getString(R.string.onboarding_install_output_complete);
                if (!completed.contentEquals(activity.progressLabel.getText())) {
                    activity.progressLabel.setText(R.string.onboarding_install_output_complete);
                }
            } else if (!line.isEmpty() && !line.contentEquals(activity.progressLabel.getText())) {
                activity.progressLabel.setText(line);
            }
        }
        activity.handler.postDelayed(this, 50L);
        return;
        }
    }
}
