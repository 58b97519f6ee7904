/*
 * Sets a PackageInstaller session's require-user-action option to the fixed value 1.
 */
package app.assets;

import android.content.pm.PackageInstaller;

public abstract class SessionUserActionFlags {
    public static void applyRequireUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(1);
    }
}
