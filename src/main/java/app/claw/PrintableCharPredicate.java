/*
 * Accepts only printable ASCII, 0x20 (space) through 0x7E; tabs, newlines, DEL and all non-ASCII
 * code points fail.
 */
package app.claw;

import java.util.function.IntPredicate;

public final class PrintableCharPredicate implements IntPredicate {
        @Override
        public final boolean test(int codePoint) {
            return codePoint >= 0x20 && codePoint < 0x7F;
        }
    }
