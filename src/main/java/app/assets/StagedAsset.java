/*
 * Tracks one asset through an install transaction: its target, candidate, backup and previous
 * paths. It also holds three flags that activate, deletePrevious and rollback set and clear, which
 * tell installAssets' cleanup whether the backup must be kept.
 */
package app.assets;

import java.io.File;

public final class StagedAsset {
    public boolean targetBackedUp;
    public boolean activated;
    public boolean previousRetired;
    public final CoreAsset asset;
    public final File target;
    public final File candidate;
    public final File backup;
    public final File previous;

    public StagedAsset(CoreAsset asset, File target, File candidate, File backup, File previous) {
        this.asset = asset;
        this.target = target;
        this.candidate = candidate;
        this.backup = backup;
        this.previous = previous;
    }
}
