/*
 * Runs on the UI thread after an install callback, in one of two modes. Mode 1 only shows the
 * carried message. Mode 0 checks whether the app may request package installs; if so, it requests
 * a fresh session list. If the same job id already triggered a permission request, it arms the
 * banner so that a tap reopens the settings. Otherwise it remembers the id in pendingInstallSource
 * and opens the permission settings.
 */
package app.ui;

import com.dalrarix.wishware.terminal.MainActivity;

public final class InstallPermissionTask implements Runnable {
    public final AppInstallCallback installer;
    public final String packageName;
    public final int mode;

    public InstallPermissionTask(AppInstallCallback installer, String packageName, int mode) {
        this.mode = mode;
        this.installer = installer;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppInstallCallback installer = this.installer;
                final String jobId = this.packageName;

                MainActivity activity = installer.activity;

                if (activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.requestSessionList();
                } else if (jobId != null
                        && jobId.equals(activity.pendingInstallSource)) {
                    // Permission is still missing for the same package: let a tap
                    // on the banner reopen the install permission settings.
                    final TerminalAction openAgain = new TerminalAction(activity, jobId, 6);
                    activity.showError("Tap here to open “Allow app installs” settings");
                    // The pending bannerHideTask is removed from micHandler before the banner is
                    // given its tap action.
                    activity.micHandler.removeCallbacks(activity.bannerHideTask);
                    activity.bannerDismissAction = openAgain;
                    activity.errorBanner.setOnClickListener(new ClickHandler(activity, 13));
                } else {
                    // Storing the id first means the next callback for the same id takes the
                    // tap-to-reopen branch instead of opening settings again.
                    activity.pendingInstallSource = jobId;
                    activity.showError("Allow Wishware to install apps; this install will resume automatically");
                    activity.openInstallPermission(jobId);
                }

                return;
            default:
                installer = this.installer;
                final String message = this.packageName;

                activity = installer.activity;
                activity.showError(message);
        }
    }
}
