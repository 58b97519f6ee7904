/*
 * Holds one project's package, version and build, install and launch states as strings. Building
 * from a map turns each missing key into "" and takes the recorded observation time over the
 * fallback. `truncate` flattens and shortens a string to a character limit.
 */
package com.dalrarix.wishware;

import app.assets.TextSanitizer;

import java.util.LinkedHashMap;

public final class ProjectStatusSnapshot {

    public final String projectId;
    public final String packageName;
    public final String versionCode;
    public final String versionName;
    public final String buildState;
    public final String installState;
    public final String launchState;
    public final String observedAt;

    public ProjectStatusSnapshot(LinkedHashMap values, String fallbackObservedAt) {
        // Each value must be a String or absent; any other type fails the cast.
        String project = (String) values.get("project_id");
        this.projectId = project == null ? "" : project;
        String pkg = (String) values.get("package_name");
        this.packageName = pkg == null ? "" : pkg;
        String code = (String) values.get("version_code");
        this.versionCode = code == null ? "" : code;
        String name = (String) values.get("version_name");
        this.versionName = name == null ? "" : name;
        String build = (String) values.get("build_state");
        this.buildState = build == null ? "" : build;
        String install = (String) values.get("install_state");
        this.installState = install == null ? "" : install;
        String launch = (String) values.get("launch_state");
        this.launchState = launch == null ? "" : launch;
        String event = (String) values.get("event");
        String blackwallState = (String) values.get("blackwall_state");
        String observed = (String) values.get("observed_at");
        // The recorded observation time wins over the fallback when present.
        if (!(observed == null ? "" : observed).isEmpty()) {
            fallbackObservedAt = observed;
        }
        // When "observed_at" is missing or empty, the caller's fallback is kept.
        this.observedAt = fallbackObservedAt;
    }

    public ProjectStatusSnapshot(String projectId, String packageName, String versionCode, String versionName,
                       String buildState, String installState, String launchState, String observedAt) {
        this.projectId = projectId;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.buildState = buildState;
        this.installState = installState;
        this.launchState = launchState;
        this.observedAt = observedAt;
    }

    /**
     * Null yields "". Newlines become spaces before the text goes to `TextSanitizer`, then it is
     * cut to `limit` characters, so limit 3 on "ab\ncd" yields at most 3 characters.
     */
    public static String truncate(int limit, String value) {
        if (value == null) {
            return "";
        }
        String sanitized = TextSanitizer.sanitizeText(
                value.replace('\n', ' '), '\r', ' ', '\t', ' ');
        return sanitized.length() <= limit
                ? sanitized
                : sanitized.substring(0, limit);
    }

}
