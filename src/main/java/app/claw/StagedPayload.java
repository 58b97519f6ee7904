package app.claw;

import java.io.File;

/**
 * One payload of a runtime deployment: the live path, its staged candidate and the previous
 * generation kept for rollback, plus the asset it is copied from. committed is set once the
 * candidate has been renamed onto the live path.
 */
public final class StagedPayload {
    public final File live;
    public final File candidate;
    public final File previous;
    public final String assetPath;
    public final boolean directory;
    public boolean committed;

    public StagedPayload(File live, File candidate, File previous, String assetPath, boolean directory) {
        this.live = live;
        this.candidate = candidate;
        this.previous = previous;
        this.assetPath = assetPath;
        this.directory = directory;
    }
}
