package app.update;

import java.io.IOException;

/**
 * The APK URL named by the update manifest is gone (HTTP 404); UpdateManager fetches the manifest
 * again once.
 */
public final class StaleReleaseException extends IOException {
    public StaleReleaseException(String message) {
        super(message);
    }
}
