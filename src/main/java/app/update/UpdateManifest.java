/*
 * Parses and checks update manifest JSON, and builds an immutable UpdateManifest only when every
 * field passes. parse reads each field through the helper methods, which turn each problem into an
 * IOException message of the form UPDATE_MANIFEST_<KEY>_MISSING, _INVALID or _MISMATCH, so
 * UpdateManager.failureCode can report it verbatim. The raw JSON text is kept alongside the parsed
 * values.
 */
package app.update;

import app.claw.RuntimeDeployer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public final class UpdateManifest {
    private static final int SCHEMA_VERSION = 1;
    private static final String TRACK = "power";
    private static final String APPLICATION_ID = "com.vendor.wishware";
    private static final String APK_HOST = "downloads.vendor.example";
    /**
     * The minimum and maximum are equal, so min_sdk and target_sdk must each be exactly 28.
     */
    private static final int MINIMUM_SDK = 28;
    private static final int MAXIMUM_SDK = 28;
    private static final String ABI = "arm64-v8a";
    /**
     * 768 MiB upper bound on the declared APK size.
     */
    private static final long MAXIMUM_APK_BYTES = 768L * 1024L * 1024L;
    /**
     * 16 KiB cap on the raw manifest, checked before any JSON parsing.
     */
    private static final int MAXIMUM_MANIFEST_BYTES = 16 * 1024;
    private static final String VERSION_NAME_PATTERN =
        "[0-9]+\\.[0-9]+\\.[0-9]+";
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    public final String versionName;
    public final long versionCode;
    public final long minimumSupportedVersionCode;
    public final String apkUrl;
    public final String apkSha256;
    public final long apkSizeBytes;
    public final String signingCertificateSha256;
    /**
     * The manifest text exactly as received, decoded as UTF-8.
     */
    public final String rawJson;

    public UpdateManifest(
        String versionName,
        long versionCode,
        long minimumSupportedVersionCode,
        String apkUrl,
        String apkSha256,
        long apkSizeBytes,
        String signingCertificateSha256,
        String rawJson
    ) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minimumSupportedVersionCode = minimumSupportedVersionCode;
        this.apkUrl = apkUrl;
        this.apkSha256 = apkSha256;
        this.apkSizeBytes = apkSizeBytes;
        this.signingCertificateSha256 = signingCertificateSha256;
        this.rawJson = rawJson;
    }

    public static UpdateManifest parse(byte[] data)
            throws IOException {
        // Null, empty and oversized input all fail with UPDATE_MANIFEST_SIZE_INVALID.
        if (data == null
                || data.length == 0
                || data.length > MAXIMUM_MANIFEST_BYTES) {
            throw manifestError("SIZE_INVALID");
        }

        String rawJson = new String(data, StandardCharsets.UTF_8);
        Map<String, Object> root;

        try {
            root = RuntimeDeployer.asObject(
                RuntimeDeployer.parseJson(rawJson),
                "update manifest"
            );
        } catch (IOException exception) {
            // Any parse error gets one fixed code, with the original exception kept as the cause.
            throw new IOException("UPDATE_MANIFEST_JSON_INVALID", exception);
        }

        // Equal bounds turn this into an exact check that only schema version 1 passes; the
        // returned value is not needed.
        longField(root, "schema_version", SCHEMA_VERSION, SCHEMA_VERSION);
        requireValue(root, "track", TRACK);
        requireValue(root, "application_id", APPLICATION_ID);

        String versionName = stringField(root, "version_name", 32);

        if (!versionName.matches(VERSION_NAME_PATTERN)) {
            throw manifestError("VERSION_NAME_INVALID");
        }

        long versionCode = longField(
            root,
            "version_code",
            1,
            Integer.MAX_VALUE
        );
        // The baseline cannot exceed the version being offered; for example, version 12 allows a
        // minimum from 1 to 12.
        long minimumSupportedVersionCode = longField(
            root,
            "minimum_supported_version_code",
            1,
            versionCode
        );
        String apkUrl = stringField(root, "apk_url", 512);
        URI uri;

        try {
            uri = new URI(apkUrl);
        } catch (URISyntaxException exception) {
            throw manifestError("APK_URL_INVALID");
        }

        // The version name must appear both as the directory and inside the file name, so a 1.2.3
        // manifest pointing at a 1.2.4 path is rejected.
        String expectedPath = "/wishware/"
            + versionName
            + "/Wishware-"
            + versionName
            + "-arm64-v8a.apk";

        // getPort returns -1 only when no port is written, so even an explicit default port fails.
        // Comparing the raw path means percent-encoded variants of the expected path do not match.
        if (!"https".equals(uri.getScheme())
                || !APK_HOST.equals(uri.getHost())
                || uri.getPort() != -1
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || !expectedPath.equals(uri.getRawPath())) {
            throw manifestError("APK_URL_POLICY_INVALID");
        }

        String apkSha256 = sha256Field(root, "apk_sha256");
        long apkSizeBytes = longField(
            root,
            "apk_size_bytes",
            1,
            MAXIMUM_APK_BYTES
        );
        String signingCertificateSha256 =
            sha256Field(root, "signing_certificate_sha256");

        longField(root, "min_sdk", MINIMUM_SDK, MAXIMUM_SDK);
        longField(root, "target_sdk", MINIMUM_SDK, MAXIMUM_SDK);
        requireValue(root, "abi", ABI);

        String publishedAt = stringField(root, "published_at", 32);

        // Only the shape is checked: a UTC timestamp layout ending in a literal Z. The value is
        // neither range-checked nor stored.
        if (!publishedAt.matches(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}"
            + "T[0-9]{2}:[0-9]{2}:[0-9]{2}Z"
        )) {
            throw manifestError("PUBLISHED_AT_INVALID");
        }

        return new UpdateManifest(
            versionName,
            versionCode,
            minimumSupportedVersionCode,
            apkUrl,
            apkSha256,
            apkSizeBytes,
            signingCertificateSha256,
            rawJson
        );
    }
    /**
     * A missing key gives _MISSING; a non-string value, an empty one or one over the limit gives
     * _INVALID. The limit is compared with String.length(), which counts UTF-16 chars, not encoded
     * bytes.
     */
    public static String stringField(
        Map<String, Object> object,
        String key,
        int maximumBytes
    ) throws IOException {
        if (!object.containsKey(key)) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_MISSING");
        }

        String value;

        try {
            value = RuntimeDeployer.asString(object.get(key), key);
        } catch (IOException exception) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_INVALID");
        }

        if (value.isEmpty() || value.length() > maximumBytes) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_INVALID");
        }

        return value;
    }

    /**
     * Both bounds are inclusive; an out-of-range value and one that asLong rejects both give
     * _INVALID.
     */
    public static long longField(
        Map<String, Object> object,
        String key,
        long minimum,
        long maximum
    ) throws IOException {
        if (!object.containsKey(key)) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_MISSING");
        }

        long value;

        try {
            value = RuntimeDeployer.asLong(object.get(key), key);
        } catch (IOException exception) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_INVALID");
        }

        if (value < minimum || value > maximum) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_INVALID");
        }

        return value;
    }

    public static void requireValue(
        Map<String, Object> object,
        String key,
        String expected
    ) throws IOException {
        // A missing key still reports _MISSING from stringField; only a present string that
        // differs reports _MISMATCH.
        if (!expected.equals(stringField(object, key, 96))) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_MISMATCH");
        }
    }

    public static String sha256Field(
        Map<String, Object> object,
        String key
    ) throws IOException {
        // Lowercased before matching, so uppercase hex is accepted and stored in lowercase; the
        // 64-char cap plus the pattern require exactly 64 hex digits.
        String value = stringField(object, key, 64).toLowerCase(Locale.ROOT);

        if (!value.matches(SHA256_PATTERN)) {
            throw manifestError(key.toUpperCase(Locale.ROOT) + "_INVALID");
        }

        return value;
    }

    public static IOException manifestError(String suffix) {
        return new IOException("UPDATE_MANIFEST_" + suffix);
    }
}
