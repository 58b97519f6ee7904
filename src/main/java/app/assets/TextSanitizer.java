/*
 * Small static text helpers; sanitizeText is what both stores use to clean status messages and
 * values.
 */
package app.assets;

public abstract class TextSanitizer {
    /**
     * Returns value minus one, so 5 gives 4, and throws NullPointerException for zero.
     */
    public static int decrementNonZero(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }

    /**
     * Replaces every targetChar, then every targetChar2, then trims. With newline and carriage
     * return mapped to spaces, a, newline, b, carriage return becomes "a b".
     */
    public static String sanitizeText(String text, char targetChar, char replacementChar, char targetChar2, char replacementChar2) {
        return text.replace(targetChar, replacementChar).replace(targetChar2, replacementChar2).trim();
    }
}
