/*
 * Holds one install job's directory, payload file, and request and status properties. It derives
 * state, flags and counters from them, using defaults for missing or malformed values.
 */
package app.assets;

import java.io.File;
import java.util.Properties;

public final class InstallJob {
    public final File directory;
    public final File payload;
    public final Properties requestProperties;
    public final Properties statusProperties;

    public InstallJob(File directory, File payload, Properties requestProperties, Properties statusProperties) {
        this.directory = directory;
        this.payload = payload;
        this.requestProperties = requestProperties;
        this.statusProperties = statusProperties;
    }

    /**
     * Finished means launched, failed or cancelled, or installed when the request did not ask for
     * a launch. These are the same states ApkInstallStore.writeStatus refuses to leave.
     */
    public boolean isTerminal() {
        String state = getState();
        if ("launched".equals(state) || "failed".equals(state) || "cancelled".equals(state)) {
            return true;
        }
        if ("installed".equals(state) && !isLaunchRequested()) {
            return true;
        }
        return false;
    }

    public boolean isLaunchRequested() {
        // Only a launch value of true, in any letter case, counts; a missing value or any other
        // text means no launch.
        return Boolean.parseBoolean(this.requestProperties.getProperty("launch", "false"));
    }

    public String getPackageName() {
        return this.statusProperties.getProperty("packageName", "");
    }

    public int getUnknownSourcesRetries() {
        try {
            // Returns 0 when the key is missing or not an integer.
            return Integer.parseInt(this.statusProperties.getProperty("unknownSourcesPermissionAbortRetries", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean wasPreviouslyInstalled() {
        return Boolean.parseBoolean(this.statusProperties.getProperty("previouslyInstalled", "false"));
    }

    public String getRequestId() {
        return this.requestProperties.getProperty("requestId", "");
    }

    public int getSessionId() {
        try {
            // Returns -1 when the key is missing or not an integer.
            return Integer.parseInt(this.statusProperties.getProperty("sessionId", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getState() {
        return this.statusProperties.getProperty("state", "queued");
    }

    public long getUpdatedAt() {
        try {
            // A missing or unparsable timestamp reads as 0, which sorts such a job as the oldest
            // when pruning.
            return Long.parseLong(this.statusProperties.getProperty("updatedAt", "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
