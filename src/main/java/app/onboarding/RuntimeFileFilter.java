/*
 * Filters file names by kind, ignoring the directory: kind 0 accepts process-group-*.pid, kind 1
 * accepts three digits followed by "_meta.json", such as "007_meta.json", and any other kind
 * accepts names ending in ".apk" or ".apk.part".
 */
package app.onboarding;

import java.io.File;
import java.io.FilenameFilter;

public final class RuntimeFileFilter implements FilenameFilter {
        public final int kind;
        public RuntimeFileFilter(int kind) { this.kind = kind; }
        @Override public final boolean accept(File directory, String name) {
            switch (kind) {
                case 0: return name.startsWith("process-group-") && name.endsWith(".pid");
                case 1: return name.matches("[0-9]{3}_meta\\.json");
                default: return name.endsWith(".apk") || name.endsWith(".apk.part");
            }
        }
    }
