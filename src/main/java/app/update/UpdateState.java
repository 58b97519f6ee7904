/*
 * Immutable snapshot of update progress that UpdateManager saves and reloads through the state
 * store. The constructor turns null strings into empty ones and raises negative start times, byte
 * totals and installed version codes to zero.
 */
package app.update;

public final class UpdateState {
    public final int status;
    public final UpdateManifest manifest;
    public final String message;
    public final long startedAt;
    public final String title;
    public final String detail;
    public final long totalBytes;
    public final int sessionId;
    public final long installedVersionCode;

    public UpdateState(
        int status,
        UpdateManifest manifest,
        String message,
        long startedAt,
        String title,
        String detail,
        long totalBytes,
        int sessionId,
        long installedVersionCode
    ) {
        this.status = status;
        this.manifest = manifest;
        this.message = message == null ? "" : message;
        this.startedAt = Math.max(0, startedAt);
        this.title = title == null ? "" : title;
        this.detail = detail == null ? "" : detail;
        this.totalBytes = Math.max(0, totalBytes);
        // Left as given, so the -1 that means no session is kept.
        this.sessionId = sessionId;
        this.installedVersionCode = Math.max(0, installedVersionCode);
    }
}
