/*
 * Value holder for one launch job: its directory, request ID, validated package name, and a status
 * Properties object that LaunchStore.writeStatus rewrites in place.
 */
package app.assets;

import java.io.File;
import java.util.Properties;

public final class LaunchJob {
    public final File directory;
    public final String packageName;
    public final String requestId;
    public final Properties statusProperties;

    public LaunchJob(File directory, String requestId, String packageName, Properties statusProperties) {
        this.directory = directory;
        this.requestId = requestId;
        this.packageName = packageName;
        this.statusProperties = statusProperties;
    }
}
