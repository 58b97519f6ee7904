/*
 * Keeps a durable on-disk queue of APK install jobs under files/state/apk-installs/jobs, with one
 * directory per job holding payload.apk, request.properties and status.properties. findNextJob
 * first migrates any legacy single-file request into a job. It then scans the job directories in
 * sorted name order, quarantines unreadable ones, prunes old finished ones and returns the first
 * job selectable for the caller's flags. Status changes go through writeStatus, which reads the
 * file on disk, refuses moves out of finished states, and writes through a temporary file and an
 * atomic rename. The static LOCK serialises scans, loads and status writes within the process, and
 * each status call refreshes the InstallJob it was given.
 */
package app.assets;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public final class ApkInstallStore {
    /**
     * Monitor held by findNextJob, getJob and the updateState methods. writeStatus, loadJob,
     * migrateLegacyRequest, quarantineJob and pruneOldJobs take no lock themselves, so calls to
     * them from outside those wrappers are not serialised.
     */
    public static final Object LOCK = new Object();
    private static final String LEGACY_REQUEST_FILE = "install-apk-request";
    public final Context context;
    public final File jobsDir;
    public final File legacyRequestFile;

    public ApkInstallStore(Context context) {
        // Only the application context is kept, so the store does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
        // Both the jobs directory and the legacy request file sit under files/state. The paths are
        // only computed here; the directories are created lazily by migrateLegacyRequest and
        // storeProperties.
        File stateDir = new File(context.getFilesDir(), "state");
        this.jobsDir = new File(stateDir, "apk-installs/jobs");
        this.legacyRequestFile = new File(stateDir, LEGACY_REQUEST_FILE);
    }

    public static void copyPayload(File source, File target) throws IOException {
        // Opens the target in truncate mode so an existing file is overwritten, copies in 64 KiB
        // chunks, and fsyncs before closing so the bytes are on disk before the checksum and
        // publish steps read them.
        try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.getFD().sync();
        }
        // setReadable(true, true) sets only the owner read bit, and its failure aborts with an
        // IOException; the next call removes write permission for all users.
        if (!target.setReadable(true, true)) {
            throw new IOException("cannot make APK payload readable");
        }
        target.setWritable(false, false);
    }

    /**
     * Accepts 3 to 96 characters drawn from letters, digits, dot, underscore and hyphen. For
     * example "legacy-42" passes, while "ab", null or any name containing a slash fails, so an ID
     * is always a single path segment.
     */
    public static boolean isValidJobId(String id) {
        return id != null && id.length() >= 3 && id.length() <= 96 && id.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Compares path strings without resolving them, so callers pass canonical files. The appended
     * separator stops a sibling such as /x/files2 from matching /x/files, while /x/files/a.apk and
     * /x/files itself both match.
     */
    public static boolean isWithin(File file, File directory) {
        String path = file.getPath();
        String directoryPath = directory.getPath();
        return path.equals(directoryPath) || path.startsWith(directoryPath + File.separator);
    }

    /**
     * Because && binds tighter than ||, this reads as (includeActive and one of the seven
     * in-progress states) or (includeInstalled and installed or launching). With both flags false
     * nothing is selectable, and a missing state counts as queued.
     */
    public static boolean isSelectable(InstallJob record, boolean includeActive, boolean includeInstalled) {
        String state = record.getState();
        return includeActive && ("queued".equals(state) || "permission_required".equals(state) || "staging".equals(state)
                || "committing".equals(state) || "committed".equals(state) || "installing".equals(state)
                || "installer_open".equals(state)) || includeInstalled && ("installed".equals(state) || "launching".equals(state));
    }

    public static Properties loadProperties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex digits.
     * Masking with 0xff turns a byte such as -1 into 255, so it prints as ff.
     */
    public static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Unconditional status change under LOCK. The boolean from writeStatus is dropped, so the
     * caller can tell whether the write took effect only from the refreshed
     * record.statusProperties.
     */
    public static void updateState(InstallJob record, String state, String message, Properties additionalData) throws IOException {
        synchronized (LOCK) {
            writeStatus(record, null, state, message, additionalData);
        }
    }

    /**
     * Compare-and-set variant: returns false without writing when the on-disk state differs from
     * expectedState. For example, a call expecting queued fails after another caller has already
     * moved the job to staging.
     */
    public static boolean updateStateIfMatch(InstallJob record, String expectedState, String state, String message, Properties additionalData) throws IOException {
        boolean result;
        synchronized (LOCK) {
            result = writeStatus(record, expectedState, state, message, additionalData);
        }
        return result;
    }

    /**
     * Decides from status.properties on disk rather than from the record's in-memory copy, and on
     * every outcome copies the resulting state into record.statusProperties. It holds no lock
     * itself; the public wrappers take LOCK so the read, check and write are not interleaved with
     * another call in this process.
     */
    public static boolean writeStatus(InstallJob record, String expectedState, String state, String message, Properties additionalData) throws IOException {
        File statusFile = new File(record.directory, "status.properties");
        // A missing status file is treated as an empty one, whose state defaults to queued.
        Properties current = statusFile.isFile() ? loadProperties(statusFile) : new Properties();
        String currentState = current.getProperty("state", "queued");

        // A null expectedState skips this check.
        if (expectedState != null && !expectedState.equals(currentState)) {
            record.statusProperties.clear();
            record.statusProperties.putAll(current);
            return false;
        }

        // Finished jobs only accept a rewrite of the same state
        if (("launched".equals(currentState) || "failed".equals(currentState) ||
             "cancelled".equals(currentState)) &&
            !currentState.equals(state)) {
            record.statusProperties.clear();
            record.statusProperties.putAll(current);
            return false;
        }

        // An installed job is finished unless a launch was requested
        if ("installed".equals(currentState) && !record.isLaunchRequested() &&
            !currentState.equals(state)) {
            record.statusProperties.clear();
            record.statusProperties.putAll(current);
            return false;
        }

        // Reaching here means the write is allowed. For example, current failed with new failed
        // rewrites it, and current installed with launch=true may move to launching; installed
        // with launch=false may only be rewritten as installed.
        Properties updated = new Properties();
        // Starting from the current file keeps keys this call does not touch, such as those stored
        // earlier through additionalData.
        updated.putAll(current);
        updated.setProperty("format", "1");
        updated.setProperty("requestId", record.getRequestId());
        updated.setProperty("state", state);
        updated.setProperty("updatedAt", Long.toString(System.currentTimeMillis()));
        // A null or empty message removes any previous message rather than leaving a stale one. A
        // non-empty message has CR and LF replaced by spaces and is trimmed.
        if (message != null && !message.isEmpty()) {
            updated.setProperty("message", TextSanitizer.sanitizeText(message, '\n', ' ', '\r', ' '));
        } else {
            updated.remove("message");
        }
        // Extra keys are applied last, so any of them, including state or requestId, overrides the
        // values set above. Each value is cleaned the same way as the message.
        if (additionalData != null) {
            for (String key : additionalData.stringPropertyNames()) {
                updated.setProperty(key, TextSanitizer.sanitizeText(additionalData.getProperty(key, ""), '\n', ' ', '\r', ' '));
            }
        }
        // The in-memory copy is refreshed only after the file write succeeds; if storeProperties
        // throws, record.statusProperties keeps its earlier contents.
        storeProperties(statusFile, updated);
        record.statusProperties.clear();
        record.statusProperties.putAll(updated);
        return true;
    }

    // Writes to a temporary file first and moves it into place atomically
    public static void storeProperties(File file, Properties properties) throws IOException {
        // A null parent means a bare file name with no directory and is rejected. A missing parent
        // is created, along with any intermediate directories.
        File parent = file.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("cannot create state directory");
        }
        // Thread ID plus nanoTime keep two concurrent writers of the same file from sharing one
        // temporary file.
        File tmpFile = new File(parent,
                "." + file.getName() + ".tmp." + Thread.currentThread().getId() + "." + System.nanoTime());
        try (FileOutputStream out = new FileOutputStream(tmpFile, false)) {
            properties.store(out, "blackwall-core durable install state");
            // The fsync runs before the rename so that the file replacing the old one is complete
            // on disk.
            out.getFD().sync();
        }
        // REPLACE_EXISTING lets the move overwrite the previous file. ATOMIC_MOVE makes the move
        // throw, rather than fall back to a copy, when the file system cannot rename atomically.
        Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    // Turns an old single-file install request (an APK path) into a queued job directory
    public final void migrateLegacyRequest() throws IOException {
        File legacyFile = this.legacyRequestFile;
        // With no legacy file there is nothing to do, which is the usual case on every scan.
        if (!legacyFile.isFile()) {
            return;
        }
        String apkPath;
        try (FileInputStream in = new FileInputStream(legacyFile)) {
            byte[] buffer = new byte[16384];
            int offset = 0;
            int read;
            // Reads at most 16384 bytes, so a longer file is cut at that length; the loop also
            // ends at end of stream, when read returns -1.
            while (offset < buffer.length && (read = in.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += read;
            }
            apkPath = new String(buffer, 0, offset, StandardCharsets.UTF_8).trim();
        }
        // A blank request returns quietly and leaves the legacy file in place.
        if (apkPath.isEmpty()) {
            return;
        }
        // Canonical forms resolve symlinks and .. segments so the isWithin checks compare real
        // locations; for example, files/../cache/a.apk becomes the cache path.
        File apk = new File(apkPath).getCanonicalFile();
        File filesDir = this.context.getFilesDir().getCanonicalFile();
        File cacheDir = this.context.getCacheDir().getCanonicalFile();
        // Both rejections delete the legacy file before throwing, so the same bad request is not
        // picked up again on the next scan.
        if (!apk.isFile() || !apk.getName().endsWith(".apk")) {
            legacyFile.delete();
            throw new IOException("legacy install request is not an APK");
        }
        if (!isWithin(apk, filesDir) && !isWithin(apk, cacheDir)) {
            legacyFile.delete();
            throw new IOException("legacy install request is outside host-app storage");
        }
        // The ID is legacy- followed by the current milliseconds, which passes isValidJobId.
        String requestId = "legacy-" + System.currentTimeMillis();
        if (!this.jobsDir.exists() && !this.jobsDir.mkdirs()) {
            throw new IOException("cannot create APK install job directory");
        }
        // The job is assembled in a dot-prefixed staging directory, which findNextJob skips, and
        // becomes visible only when renamed to its final name. An existing staging directory
        // aborts before the try block, so no cleanup runs in that case.
        File stagingDir = new File(this.jobsDir, "." + requestId + ".tmp");
        if (stagingDir.exists() || !stagingDir.mkdirs()) {
            throw new IOException("cannot create legacy APK install staging directory");
        }
        File payload = new File(stagingDir, "payload.apk");
        try {
            copyPayload(apk, payload);
            String checksum = sha256(payload);
            Properties request = new Properties();
            request.setProperty("format", "1");
            request.setProperty("requestId", requestId);
            request.setProperty("sha256", checksum);
            // Migrated requests never ask for a launch, so the job becomes terminal once it is
            // installed.
            request.setProperty("launch", "false");
            request.setProperty("createdAt", Long.toString(System.currentTimeMillis()));
            storeProperties(new File(stagingDir, "request.properties"), request);
            Properties status = new Properties();
            status.setProperty("format", "1");
            status.setProperty("requestId", requestId);
            status.setProperty("state", "queued");
            status.setProperty("updatedAt", Long.toString(System.currentTimeMillis()));
            storeProperties(new File(stagingDir, "status.properties"), status);
            // renameTo reports failure by returning false, which is turned into an IOException so
            // the catch below removes the staging directory.
            if (!stagingDir.renameTo(new File(this.jobsDir, requestId))) {
                throw new IOException("cannot publish migrated APK install request");
            }
            // The legacy file is deleted only after the job is published, so a stop between the
            // two steps leaves the request to be migrated again rather than lost. If deletion
            // fails, it is retried at JVM exit.
            if (!legacyFile.delete()) {
                legacyFile.deleteOnExit();
            }
        } catch (IOException e) {
            // Cleanup removes the staging directory's files and then the directory itself before
            // rethrowing the original exception.
            File[] files = stagingDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            stagingDir.delete();
            throw e;
        }
    }

    public final InstallJob findNextJob(boolean includeActive, boolean includeInstalled) throws IOException {
        synchronized (LOCK) {
            // Migration runs first so a legacy request is included in this same scan. An
            // IOException from it propagates and ends the scan.
            migrateLegacyRequest();
            if (!this.jobsDir.isDirectory()) {
                return null;
            }
            File[] entries = this.jobsDir.listFiles(new DirectoryFilter());
            if (entries == null || entries.length == 0) {
                return null;
            }
            ArrayList<String> ids = new ArrayList<>();
            for (File entry : entries) {
                String name = entry.getName();
                // Dot-prefixed names are staging and quarantined directories and are skipped,
                // together with any names isValidJobId rejects.
                if (!name.startsWith(".") && isValidJobId(name)) {
                    ids.add(name);
                }
            }
            // Lexicographic order of the IDs, not creation time, decides which eligible job wins.
            Collections.sort(ids);
            InstallJob selected = null;
            ArrayList<InstallJob> terminal = new ArrayList<>();
            for (String id : ids) {
                try {
                    InstallJob record = loadJob(id);
                    // Directories that lack the request or payload file, whose request ID does not
                    // match, or that fail to parse are renamed out of the way instead of being
                    // retried on each scan.
                    if (record == null) {
                        quarantineJob(id);
                        continue;
                    }
                    // Terminal jobs are never returned; they are only collected for pruning.
                    if (record.isTerminal()) {
                        terminal.add(record);
                        continue;
                    }
                    // Only the first selectable job is kept, but the loop continues so that every
                    // directory is still checked and every terminal job collected.
                    if (selected == null && isSelectable(record, includeActive, includeInstalled)) {
                        selected = record;
                    }
                } catch (IOException | RuntimeException e) {
                    quarantineJob(id);
                }
            }
            // Pruning sees only the terminal jobs gathered in this scan.
            pruneOldJobs(terminal);
            return selected;
        }
    }

    /**
     * Locked wrapper around loadJob; it returns null for an invalid ID or an incomplete directory.
     */
    public final InstallJob getJob(String requestId) throws IOException {
        synchronized (LOCK) {
            return loadJob(requestId);
        }
    }

    /**
     * Callers must hold LOCK. A job needs both request.properties and payload.apk, while a missing
     * status file yields empty status, so the state reads as queued.
     */
    public final InstallJob loadJob(String requestId) throws IOException {
        if (!isValidJobId(requestId)) {
            return null;
        }
        File jobDir = new File(this.jobsDir, requestId);
        File requestFile = new File(jobDir, "request.properties");
        File statusFile = new File(jobDir, "status.properties");
        File payloadApk = new File(jobDir, "payload.apk");
        if (!requestFile.isFile() || !payloadApk.isFile()) {
            return null;
        }
        Properties requestProperties = loadProperties(requestFile);
        Properties statusProperties = statusFile.isFile() ? loadProperties(statusFile) : new Properties();
        // The directory name must equal the stored requestId; otherwise this throws, and
        // findNextJob turns that into a quarantine.
        if (!requestId.equals(requestProperties.getProperty("requestId", ""))) {
            throw new IOException("install request ID does not match its directory");
        }
        return new InstallJob(jobDir, payloadApk, requestProperties, statusProperties);
    }

    public final void quarantineJob(String jobId) {
        if (!isValidJobId(jobId)) {
            return;
        }
        File existing = new File(this.jobsDir, jobId);
        // The .invalid- prefix starts with a dot, so later scans skip the renamed directory. The
        // millisecond stamp keeps repeated quarantines of the same ID apart.
        File invalid = new File(this.jobsDir, ".invalid-" + System.currentTimeMillis() + "-" + jobId);
        if (existing.isDirectory()) {
            existing.renameTo(invalid);
        }
    }

    // Keeps the newest 20 finished jobs and deletes older ones that hold only known files
    public final void pruneOldJobs(ArrayList<InstallJob> list) {
        if (list.size() <= 20) {
            return;
        }
        // Sorting is ascending by updatedAt, with requestId breaking ties, so the first size minus
        // 20 entries are the oldest; for example, 23 terminal jobs make indices 0 to 2 the
        // candidates.
        Collections.sort(list, new UpdatedAtComparator(0));
        int toRemove = list.size() - 20;
        for (int i = 0; i < toRemove; i++) {
            InstallJob record = list.get(i);
            if (record == null) {
                continue;
            }
            File dir = record.directory;
            // An installed job that requested a launch is not terminal. A directory outside
            // jobsDir or one with a bad ID is also left alone.
            if (!record.isTerminal() || !isValidJobId(record.getRequestId()) ||
                !dir.getParentFile().equals(this.jobsDir)) {
                continue;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            String[] names = { "request.properties", "status.properties", "payload.apk" };
            boolean allValid = true;
            // Any subdirectory or unknown file keeps the whole directory.
            for (File f : files) {
                String fName = f.getName();
                if (f.isDirectory()) {
                    allValid = false;
                    break;
                }
                boolean matched = false;
                for (String n : names) {
                    if (n.equals(fName)) { matched = true; break; }
                }
                if (!matched) { allValid = false; break; }
            }
            if (allValid) {
                boolean deleted = true;
                // Deletion stops at the first file that cannot be removed, and the directory
                // itself is removed only when all of its files are gone.
                for (File f : files) {
                    if (!f.delete()) { deleted = false; break; }
                }
                if (deleted) dir.delete();
            }
        }
    }

    /**
     * Unlike updateState, this loads the job by ID under the lock and throws when it is missing.
     * The boolean from writeStatus is dropped.
     */
    public final void updateStateById(String requestId, String state, String message, Properties additionalData) throws IOException {
        synchronized (LOCK) {
            InstallJob record = loadJob(requestId);
            if (record == null) {
                throw new IOException("install job not found: " + requestId);
            }
            writeStatus(record, null, state, message, additionalData);
        }
    }
}
