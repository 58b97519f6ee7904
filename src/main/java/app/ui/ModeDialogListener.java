/*
 * Starts profile setup in MainActivity when a dialog button is pressed. Kind 0 passes
 * "app-builder" and every other kind passes "full". The which argument is ignored, so each button
 * needs its own listener built with its own kind.
 */
package app.ui;

import android.content.DialogInterface;

import com.dalrarix.wishware.terminal.MainActivity;

public final class ModeDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

	public ModeDialogListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> activity.beginProfileSetup("app-builder");
            default -> activity.beginProfileSetup("full");
        }
    }
}
