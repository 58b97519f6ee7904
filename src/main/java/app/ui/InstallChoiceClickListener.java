/*
 * Closes the install-choice dialog and starts a profile install through LocalRuntimeService, then
 * reports it with activity.showError. Mode 0 installs the "app-builder" profile; any other mode
 * installs "full".
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.terminal.MainActivity;

public final class InstallChoiceClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int mode;

    public InstallChoiceClickListener(final MainActivity activity, final AlertDialog dialog, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        final int mode = this.mode;
        final MainActivity activity = this.activity;
        final AlertDialog dialog = this.dialog;
        // Every non-zero mode maps to the full profile, so only 0 selects App Builder.
        if (mode != 0) {
            dialog.dismiss();
            LocalRuntimeService.startProfileInstall(activity, "full");
            activity.showError("Full Environment installation started; projects and credentials are retained");
            return;
        }
        // The dialog is dismissed before the install starts, so a second tap on the same dialog
        // cannot queue another install.
        dialog.dismiss();
        LocalRuntimeService.startProfileInstall(activity, "app-builder");
        activity.showError("App Builder installation started; progress is resumable");
    }
}
