/*
 * Checks under Robolectric that the provider registered for the authority serves an .apk under the
 * app's files directory for reading, and refuses every other request the test makes. For the valid
 * file, query must report its name and four-byte size, and a read-only descriptor must report the
 * same size. A file in a sibling directory, a path that climbs out with "..", and a non-APK file
 * must each get a null cursor. Opening the valid file in write mode must throw.
 */
package com.dalrarix.blackwallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallProviderTest {

    private static final String AUTHORITY = "com.dalrarix.wishware.apkinstall";

    /**
     * Names the file in a path query parameter on the provider's authority, not in the URI path;
     * getPath keeps any ".." segments exactly as written.
     */
    private static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendQueryParameter("path", file.getPath()).build();
    }

    /**
     * Creates missing parent directories and writes exactly four bytes, so a served file's
     * reported size is 4.
     */
    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 'P', 'K', 3, 4 });
        }
        return file;
    }

    @Test
    public void servesAnApkInsideTheAppAndRefusesOthers() throws IOException {
        Robolectric.setupContentProvider(ApkInstallProvider.class, AUTHORITY);
        android.content.Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        File apk = write(new File(context.getFilesDir(), "builds/app.apk"));

        try (Cursor cursor = resolver.query(uriFor(apk), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("app.apk", cursor.getString(0));
            assertEquals(4, cursor.getLong(1));
        }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uriFor(apk), "r")) {
            assertEquals(4, fd.getStatSize());
        }

        // The sibling directory's name begins with the files directory's name, so comparing path
        // strings by prefix alone would not tell it apart.
        File outside = write(new File(context.getFilesDir().getParentFile(), "files2/app.apk"));
        // Never written itself: files/../files2/app.apk resolves to the same file as outside, so
        // only the ".." in the path can cause the refusal.
        File escaping = new File(context.getFilesDir(), "../files2/app.apk");
        File notApk = write(new File(context.getFilesDir(), "builds/app.txt"));
        for (File refused : new File[] { outside, escaping, notApk }) {
            assertNull(resolver.query(uriFor(refused), null, null, null, null));
        }
        // Write mode on an otherwise valid APK must throw FileNotFoundException; reaching fail
        // means the provider opened it.
        try {
            resolver.openFileDescriptor(uriFor(apk), "w");
            fail("write mode must be refused");
        } catch (FileNotFoundException expected) {
        }
    }
}
