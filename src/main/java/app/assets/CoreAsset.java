/*
 * Describes one bundled asset: its path inside the app's assets, its target path relative to the
 * Blackwall home, and whether the installed file must be owner-executable. The installer casts
 * targetPath back to String.
 */
package app.assets;

import app.ui.RemoteStatus;

public final class CoreAsset {
    public final boolean executable;
    public final String assetPath;
    public final Object targetPath;

    public CoreAsset(boolean executable, String assetPath, RemoteStatus targetPath) {
        this.executable = executable;
        this.assetPath = assetPath;
        this.targetPath = targetPath;
    }

    public CoreAsset(String assetPath, String targetPath, boolean executable) {
        this.assetPath = assetPath;
        this.targetPath = targetPath;
        this.executable = executable;
    }
}
