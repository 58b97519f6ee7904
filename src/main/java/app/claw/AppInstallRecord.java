/*
 * Immutable record of one app installed through the builder, plus statusLabel, which reduces the
 * uninstall timestamp, the uninstalled flag and the build, install and launch states to one short
 * user-facing label.
 */
package app.claw;

import com.dalrarix.wishware.ProjectStatusSnapshot;

import java.util.List;

public final class AppInstallRecord {
        public final String packageName;
        public final String appId;
        public final long installedAt;
        public final ProjectStatusSnapshot installState;
        public final boolean uninstalled;
        public final List events;
        public final String uninstalledAt;

        public AppInstallRecord(String packageName, String appId, long installedAt,
                ProjectStatusSnapshot installState, boolean uninstalled,
                List events, String uninstalledAt) {
            this.packageName = packageName;
            this.appId = appId;
            this.installedAt = installedAt;
            this.installState = installState;
            this.uninstalled = uninstalled;
            this.events = events;
            this.uninstalledAt = uninstalledAt;
        }

        /**
         * Checks run in a fixed order and the first match wins: an uninstall timestamp, then an
         * uninstalled or missing state, then installed or launched, then the three
         * ready-to-install states, and last failure versus still building.
         */
        public final String statusLabel() {
            if (!uninstalledAt.isEmpty()) {
                // Keeps only the text before the first 'T', so a date-time timestamp shows just
                // its date part; if 'T' is absent or at index 0, the whole string is shown.
                int start = uninstalledAt.indexOf('T');
                return "Uninstalled on " + (start > 0
                        ? uninstalledAt.substring(0, start) : uninstalledAt);
            }
            // Installed or launched wins even when another stage reports failed, because this
            // check runs before the failure check below.
            if (uninstalled || installState == null) return "Needs attention";
            if ("installed".equals(installState.installState)
                    || "launched".equals(installState.launchState)) return "Installed";
            if ("ready_to_install".equals(installState.installState)
                    || "permission_required".equals(installState.installState)
                    || "installer_open".equals(installState.installState)) {
                return "Ready to install";
            }
            // A failed build, install or launch state means attention; any other remaining
            // combination, including states this code does not name, reads as Building.
            return "failed".equals(installState.buildState)
                    || "failed".equals(installState.installState)
                    || "failed".equals(installState.launchState)
                    ? "Needs attention" : "Building";
        }
    }
