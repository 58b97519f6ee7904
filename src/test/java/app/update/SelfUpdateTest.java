package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import app.dispatch.LocalStateStore;
import app.dispatch.WishwareHelpers;

import com.dalrarix.wishware.R;
import com.dalrarix.wishware.SettingsActivity;
import com.dalrarix.wishware.update.WishwareUpdateStatusReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import stubs.StandInHttpsServer;

/** Self-update against the stand-in update server: check, download, verify, install, up to date. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    private static void run(File directory, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }

    private static void awaitStatus(int status) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        LocalStateStore store = UpdateManager.storage(RuntimeEnvironment.getApplication());
        while (store.loadState().status != status) {
            if (System.currentTimeMillis() > end) fail("status " + store.loadState().status + ": " + store.loadState().message);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The next release: this app's package at version 77, release-signed, with arm64 native code. */
    private File buildRelease(File work) throws Exception {
        Files.writeString(new File(work, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.dalrarix.wishware\" android:versionCode=\"77\" android:versionName=\"0.1.77\">"
                + "<uses-sdk android:minSdkVersion=\"28\" android:targetSdkVersion=\"28\"/><application/></manifest>");
        File library = new File(work, "lib/arm64-v8a/libwishware.so");
        library.getParentFile().mkdirs();
        Files.write(library.toPath(), new byte[] {0x7f, 'E', 'L', 'F'});
        run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "release.apk");
        run(work, "aapt", "add", "release.apk", "lib/arm64-v8a/libwishware.so");
        String bin = System.getProperty("java.home") + "/bin/";
        run(work, bin + "keytool", "-genkeypair", "-keystore", "release.p12", "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Wishware Release");
        run(work, bin + "jarsigner", "-keystore", "release.p12", "-storepass", "changeit", "release.apk", "release");
        return new File(work, "release.apk");
    }

    /** The certificate that signed the APK, as the JDK's JAR verifier reads it from the file. */
    private static byte[] signer(File apk) throws IOException, java.security.cert.CertificateEncodingException {
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().equals("AndroidManifest.xml")) continue;
                try (InputStream input = jar.getInputStream(entry)) {
                    input.readAllBytes();
                }
                return entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded();
            }
        }
        throw new IOException("unsigned");
    }

    private static String sha256(byte[] bytes) throws Exception {
        return WishwareHelpers.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static void publish(File folder, String version, long code, File apk, byte[] certificate) throws Exception {
        String path = "wishware/" + version + "/Wishware-" + version + "-arm64-v8a.apk";
        Files.writeString(new File(folder, "wishware/latest.json").toPath(), "{\"schema_version\":1,\"track\":\"power\","
                + "\"application_id\":\"com.vendor.wishware\",\"version_name\":\"" + version + "\",\"version_code\":" + code
                + ",\"minimum_supported_version_code\":70,\"apk_url\":\"https://downloads.vendor.example/" + path + "\","
                + "\"apk_sha256\":\"" + sha256(Files.readAllBytes(apk.toPath())) + "\",\"apk_size_bytes\":" + apk.length()
                + ",\"signing_certificate_sha256\":\"" + sha256(certificate) + "\",\"min_sdk\":28,\"target_sdk\":28,"
                + "\"abi\":\"arm64-v8a\",\"published_at\":\"2025-01-02T03:04:05Z\"}");
        File served = new File(folder, path);
        served.getParentFile().mkdirs();
        Files.copy(apk.toPath(), served.toPath());
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedAndInstalledThenTheSameVersionIsUpToDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = buildRelease(temporary.newFolder("release"));
        byte[] certificate = signer(apk);
        File updates = temporary.newFolder("updates");
        new File(updates, "wishware").mkdirs();
        publish(updates, "0.1.77", 77, apk, certificate);

        // The host as a device would have it: the installed app signed with the release key, and
        // installs from this app allowed. Robolectric cannot verify APK signatures (v1 needs native
        // JAR code, v2/v3 a memory-mapped reader the JVM refuses), so the package manager is told the
        // signer that the JDK's verifier found, with everything else parsed from the APK itself.
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(certificate)};
        shadowOf(packages).setCanRequestPackageInstalls(true);
        LocalStateStore store = UpdateManager.storage(app);
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), 0);
        archive.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(packages).setPackageArchiveInfo(store.pendingApkFile().getAbsolutePath(), archive);

        StandInHttpsServer server = StandInHttpsServer.start(new File(System.getProperty("stub.keystore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(), updates);
        try {
            // A check left over from an earlier test in this process ends first.
            UpdateManager.worker.submit(() -> { }).get();
            // The first screen started in a day checks for an update; with a screen visible, the
            // verified download goes straight to a package installer session. Robolectric's session
            // ends itself at commit with a status broadcast that carries no status, which the
            // receiver takes as a failure: the update is offered again.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            awaitStatus(10);
            assertEquals("Android installer failed (1)", store.loadState().message);
            assertEquals(77, store.loadState().manifest.versionCode);
            assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(store.pendingApkFile().toPath()));
            PackageInstaller.SessionInfo session = packages.getPackageInstaller().getMySessions().get(0);
            assertEquals(app.getPackageName(), session.getAppPackageName());

            // The installer's report of success clears the update.
            app.sendBroadcast(new Intent(app, WishwareUpdateStatusReceiver.class).setAction(app.getPackageName() + ".SELF_UPDATE_STATUS")
                    .setData(Uri.parse(app.getPackageName() + "://self-update/" + session.getSessionId()))
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getSessionId())
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            awaitStatus(9);
            assertFalse(store.pendingApkFile().exists());

            // Still at 76 here, so a release of 0.1.76 is no update.
            publish(updates, "0.1.76", 76, apk, certificate);
            settings.updateAction.performClick();
            awaitStatus(3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(settings.getString(R.string.update_status_current), settings.updateStatus.getText().toString());
        } finally {
            server.stop();
        }
    }
}
