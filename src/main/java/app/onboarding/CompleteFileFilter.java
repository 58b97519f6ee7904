/*
 * Accepts file names that begin with the given prefix and end in ".complete"; the directory
 * argument is ignored.
 */
package app.onboarding;

import java.io.File;
import java.io.FilenameFilter;

public final class CompleteFileFilter implements FilenameFilter {
        public final String prefix;
        public CompleteFileFilter(String prefix) { this.prefix = prefix; }
        @Override public final boolean accept(File directory, String name) {
            return name.startsWith(prefix) && name.endsWith(".complete");
        }
    }
