/*
 * Finishes a pending sign-in start on the UI: it clears codexStartPending, refreshes the session
 * list and native state, then shows one banner. If the command could not be queued, the banner
 * asks the user to run it by hand; otherwise needsUrl picks between the URL-and-code text and the
 * browser sign-in text.
 */
package app.ui;

import com.dalrarix.wishware.terminal.MainActivity;

public final class CodexSignInNotice implements Runnable {
    public final MainActivity activity;
    public final boolean queued;
    public final String command;
    public final boolean needsUrl;

    public CodexSignInNotice(MainActivity activity, boolean queued, String command, boolean needsUrl) {
        this.activity = activity;
        this.queued = queued;
        this.command = command;
        this.needsUrl = needsUrl;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.codexStartPending = false;
        activity.refreshSessionList();
        activity.refreshNativeState();
        if (!queued) {
            activity.showError("Input queue full. Open raw and run: ".concat(command));
            return;
        }
        activity.showError(needsUrl
                ? "Follow the URL and one-time code in the terminal."
                : "Complete the Codex browser sign-in flow.");
    }
}
