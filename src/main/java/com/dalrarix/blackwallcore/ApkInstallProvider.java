/*
 * Lets other apps read one APK file, chosen by the path query parameter of the request URI.
 * openFile and query both go through resolveApk, which accepts only an existing .apk file whose
 * canonical path lies under the app's files or cache directory. insert, delete and update throw.
 */
package com.dalrarix.blackwallcore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ApkInstallProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode is treated as read; any mode not starting with r, such as w or rw, is
        // refused.
        if (mode != null && !mode.startsWith("r")) {
            throw new FileNotFoundException("read-only APK provider");
        }
        return ParcelFileDescriptor.open(resolveApk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File apk;
        try {
            apk = resolveApk(uri);
        } catch (FileNotFoundException ignored) {
            // A path that fails resolution gives a null cursor rather than an exception.
            return null;
        }
        // Supplies the display name and byte size columns that clients of openable content read.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { apk.getName(), apk.length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    private File resolveApk(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("missing context");
        }
        String requested = uri.getQueryParameter("path");
        if (requested == null || requested.isEmpty()) {
            throw new FileNotFoundException("missing APK path");
        }
        try {
            // Canonical paths resolve .. segments and symbolic links before the checks, so a path
            // like files/../other.apk is judged by where it actually points.
            File file = new File(requested).getCanonicalFile();
            File filesRoot = context.getFilesDir().getCanonicalFile();
            File cacheRoot = context.getCacheDir().getCanonicalFile();
            if (!file.getPath().endsWith(".apk") || !file.isFile()) {
                throw new FileNotFoundException("not an APK file");
            }
            if (!isUnder(file, filesRoot) && !isUnder(file, cacheRoot)) {
                throw new FileNotFoundException("APK path outside host-app storage");
            }
            return file;
        } catch (IOException error) {
            // I/O errors during canonicalisation are rethrown as FileNotFoundException, the only
            // checked exception openFile declares.
            throw new FileNotFoundException(error.getMessage());
        }
    }

    private boolean isUnder(File file, File root) {
        String filePath = file.getPath();
        String rootPath = root.getPath();
        // Appending the separator stops a sibling directory such as files2 from matching a root
        // named files.
        return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
    }
}
