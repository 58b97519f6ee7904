/*
 * Routes a view's click to a MainActivity action chosen by the kind given at construction. Kinds 8
 * to 12 send fixed key codes. Kind 4 toggles between the command field and the hidden input. Kind
 * 5 disables actionButton and queues work on nativeExecutor. Any kind above 12, or a negative
 * kind, runs the current banner dismiss action if one is set.
 */
package app.ui;

import android.view.View;

import app.dispatch.WishwareHelpers;

import com.dalrarix.wishware.terminal.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

	public ClickHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> activity.handlePrimaryButton();
            case 1 -> WishwareHelpers.startProfileSetupIfNeeded(activity);
            case 2 -> activity.handleSecondaryButton();
            case 3 -> {
                // A tap refocuses whichever input matches the current mode, after a 20 ms delay.
                if (!activity.inputMode) {
                    activity.focusHiddenInput(20L);
                } else {
                    activity.focusCommandInput(20L);
                }
            }
            case 4 -> {
                // The flag is flipped before applyInputMode and before the field is chosen, so the
                // field that gets cleared and focused after 40 ms is the one for the new mode.
                activity.inputMode = !activity.inputMode;
                activity.applyInputMode();
                if (activity.inputMode) {
                    activity.commandInput.setText("");
                    activity.focusCommandInput(40L);
                } else {
                    activity.hiddenInput.setText("");
                    activity.focusHiddenInput(40L);
                }
            }
            case 5 -> {
                View button = activity.actionButton;
                // The button is disabled before the task is queued, so it fires no further clicks
                // while it stays disabled.
                if (button != null) button.setEnabled(false);
                activity.nativeExecutor.execute(new MainActivityAction(activity, 21));
            }
            case 6 -> activity.handleTertiaryButton();
            case 7 -> activity.submitInput();
            case 8 -> activity.sendKeyCode(1);
            case 9 -> activity.sendKeyCode(3);
            case 10 -> activity.sendKeyCode(4);
            case 11 -> activity.sendKeyCode(2);
            case 12 -> activity.sendKeyCode(0);
            default -> {
                // The action is read into a local once, so the null check and the run use the same
                // value.
                TerminalAction action = activity.bannerDismissAction;
                if (action != null) action.run();
            }
        }
    }
}
