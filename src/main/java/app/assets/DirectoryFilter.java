/*
 * Accepts only directories, so job scans in both stores ignore plain files.
 */
package app.assets;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File pathname) {
        return pathname.isDirectory();
    }
}
