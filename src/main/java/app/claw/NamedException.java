/*
 * Exception whose message is a sanitized detail text capped at 240 characters, with the failure
 * code checked for its form.
 */
package app.claw;

import app.assets.TextSanitizer;

public final class NamedException extends Exception {
    /**
     * The code itself becomes the message here, with no format check.
     */
    public NamedException(String internalError) {
        super(internalError);
    }

    /**
     * The code must be 3 to 64 uppercase letters, digits or underscores, else
     * IllegalArgumentException; it is checked but not kept.
     */
    public NamedException(String internalError, String detail, Exception cause) {
        super(sanitizeMessage(detail), cause);
        if (internalError == null
                || !internalError.matches("[A-Z0-9_]{3,64}")) {
            throw new IllegalArgumentException("invalid named failure");
        }
    }

    public static String sanitizeMessage(String detail) {
        // A null detail gives an empty message.
        if (detail == null) return "";
        String value = TextSanitizer.sanitizeText(detail, '\n', ' ', '\r', ' ');
        return value.length() > 240 ? value.substring(0, 240) : value;
    }
}
