package app.dispatch;

import android.content.Context;

import app.onboarding.RuntimeFileFilter;
import app.update.UpdateManifest;
import app.update.UpdateState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Self-update state under files/state/self-update: state.properties (the UpdateState, with the
 * manifest kept as its raw JSON), pending.apk (a verified download) and pending.apk.part (a
 * download in progress). A new store is built for every use, so one static lock covers them all.
 */
public final class LocalStateStore {
    public static final Object LOCK = new Object();
    public final File stateDir;

    public LocalStateStore(File filesDir) {
        stateDir = new File(filesDir, "state/self-update");
    }

    public LocalStateStore(Context context) {
        this(context.getApplicationContext().getFilesDir());
    }

    public File pendingApkFile() {
        return new File(stateDir, "pending.apk");
    }

    /** A missing or unreadable state gives status 1 with no manifest. */
    public UpdateState loadState() {
        synchronized (LOCK) {
            Properties values = new Properties();
            try (InputStream input = new FileInputStream(new File(stateDir, "state.properties"))) {
                values.load(input);
                String raw = values.getProperty("manifest", "");
                UpdateManifest manifest = raw.isEmpty() ? null : UpdateManifest.parse(raw.getBytes(StandardCharsets.UTF_8));
                return new UpdateState(Integer.parseInt(values.getProperty("status")), manifest,
                        values.getProperty("message"), Long.parseLong(values.getProperty("startedAt")),
                        values.getProperty("title"), values.getProperty("detail"),
                        Long.parseLong(values.getProperty("totalBytes")),
                        Integer.parseInt(values.getProperty("sessionId")),
                        Long.parseLong(values.getProperty("installedVersionCode")));
            } catch (IOException | RuntimeException e) {
                return new UpdateState(1, null, "", 0L, "", "", 0L, -1, 0L);
            }
        }
    }

    /** Written to a temporary file, synced, then moved over the old state in one step. */
    public void saveState(UpdateState state) throws IOException {
        Properties values = new Properties();
        values.setProperty("status", Integer.toString(state.status));
        values.setProperty("manifest", state.manifest == null || state.manifest.rawJson == null ? "" : state.manifest.rawJson);
        values.setProperty("message", state.message);
        values.setProperty("startedAt", Long.toString(state.startedAt));
        values.setProperty("title", state.title);
        values.setProperty("detail", state.detail);
        values.setProperty("totalBytes", Long.toString(state.totalBytes));
        values.setProperty("sessionId", Integer.toString(state.sessionId));
        values.setProperty("installedVersionCode", Long.toString(state.installedVersionCode));
        synchronized (LOCK) {
            prepare();
            File temporary = new File(stateDir, "state.properties.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                values.store(output, null);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), new File(stateDir, "state.properties").toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Creates the directory and drops a state file left half-written. */
    public void prepare() throws IOException {
        synchronized (LOCK) {
            if (!stateDir.isDirectory() && !stateDir.mkdirs()) {
                throw new IOException("UPDATE_STATE_DIRECTORY_UNAVAILABLE");
            }
            Files.deleteIfExists(new File(stateDir, "state.properties.tmp").toPath());
        }
    }

    /** As prepare, and removes every APK file except the part file that a download resumes. */
    public void cleanStaleArtifacts() throws IOException {
        synchronized (LOCK) {
            prepare();
            File[] files = stateDir.listFiles(new RuntimeFileFilter(2));
            if (files == null) return;
            for (File file : files) {
                if (!file.getName().equals("pending.apk.part")) Files.deleteIfExists(file.toPath());
            }
        }
    }

    public void clearPendingFiles() throws IOException {
        synchronized (LOCK) {
            Files.deleteIfExists(pendingApkFile().toPath());
            Files.deleteIfExists(new File(stateDir, "pending.apk.part").toPath());
        }
    }
}
