/*
 * Sets a PackageInstaller session's package source to the fixed value 3.
 */
package app.assets;

import android.content.pm.PackageInstaller;

public abstract class SessionSourceFlags {
    public static void applyPackageSource(PackageInstaller.SessionParams params) {
        params.setPackageSource(3);
    }
}
