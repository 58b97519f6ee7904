package app.dispatch;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Checks on values sent to or received from the local gateway. Every failure is an
 * IllegalArgumentException whose message is an error code.
 */
public abstract class Validation {

    /** 1 to 127 characters of [A-Za-z0-9._:-]; otherwise e.g. "SESSION_ID_INVALID". */
    public static String requireIdentifier(String value, String field) {
        if (value == null || value.length() > 127 || !value.matches("[A-Za-z0-9._:-]+")) {
            throw new IllegalArgumentException(field.toUpperCase(Locale.ROOT) + "_INVALID");
        }
        return value;
    }

    /** null or "" gives ""; anything else must be an identifier. */
    public static String optionalIdentifier(String value, String field) {
        return value == null || value.isEmpty() ? "" : requireIdentifier(value, field);
    }

    /** At most max characters; null counts as too large. */
    public static void requireMaxLength(int max, String value, String code) {
        if (value == null || value.length() > max) {
            throw new IllegalArgumentException(code);
        }
    }

    /** At most max bytes once encoded as UTF-8; null counts as too large. */
    public static void requireMaxBytes(int max, String value, String code) {
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > max) {
            throw new IllegalArgumentException(code);
        }
    }
}
