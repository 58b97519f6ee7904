/*
 * Runs queued app-launch jobs stored as directories under files/state/app-launches/jobs, each
 * holding request.properties and status.properties. findNextJob scans those directories in sorted
 * name order, quarantines broken ones, prunes old finished ones and returns the first unfinished
 * job. launchPendingJob resolves that job's launch intent, records launching or failed, and posts
 * a callback onto the activity's UI thread. Status writes go through writeStatus, which refuses to
 * leave a finished state and replaces the file through a temporary file and atomic rename. Its
 * LOCK is a separate object from ApkInstallStore.LOCK, so launch and install state are not
 * serialised against each other.
 */
package app.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.dispatch.ActionRunnable;
import app.ui.AppInstallCallback;

import com.dalrarix.wishware.BackgroundTask;
import com.dalrarix.wishware.terminal.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public final class LaunchStore {
    public static final Object LOCK = new Object();
    // The application context, or a process builder when built by the second constructor
    public final Object context;
    public final File jobsDir;

    public LaunchStore(MainActivity context) {
        this.context = context.getApplicationContext();
        this.jobsDir = new File(context.getFilesDir(), "state/app-launches/jobs");
    }

    /**
     * Any state other than launched, failed or cancelled counts as pending, including launching,
     * and the lexicographically first such ID wins.
     */
    public LaunchJob findNextJob() {
        synchronized (LOCK) {
            if (!this.jobsDir.isDirectory()) {
                return null;
            }
            File[] entries = this.jobsDir.listFiles(new DirectoryFilter());
            if (entries == null) {
                return null;
            }
            ArrayList<String> ids = new ArrayList<>();
            for (File e : entries) {
                String name = e.getName();
                if (name.startsWith(".") || !isValidJobId(name)) continue;
                ids.add(name);
            }
            Collections.sort(ids);
            LaunchJob pending = null;
            ArrayList<LaunchJob> terminal = new ArrayList<>();
            for (String id : ids) {
                try {
                    LaunchJob job = loadJob(id);
                    if (job == null) {
                        // A missing request file, or a request that fails validation, moves the
                        // directory aside.
                        quarantineJob(id);
                        continue;
                    }
                    String state = job.statusProperties.getProperty("state", "queued");
                    boolean isDone = "launched".equals(state) || "failed".equals(state) ||
                            "cancelled".equals(state);
                    if (isDone) {
                        terminal.add(job);
                    } else if (pending == null) {
                        pending = job;
                    }
                } catch (IOException | RuntimeException e) {
                    quarantineJob(id);
                }
            }
            pruneOldJobs(terminal);
            return pending;
        }
    }

    /**
     * Loads the next job under LOCK, then works without the lock. Each outcome is reported through
     * activity.runOnUiThread with the callback, and nothing is posted when no job is pending.
     */
    public void launchPendingJob(AppInstallCallback callback) {
        Activity activity = callback.activity;
        LaunchJob job = null;
        try {
            job = findNextJob();
            if (job == null) return;
            String packageName = job.packageName;
            PackageManager pm = ((Context) this.context).getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            // A null intent means the package is missing or has no launcher activity; the job is
            // marked failed and an ActionRunnable with code 19 carries the message.
            if (intent == null) {
                updateState(job, "failed",
                        "Package is not installed or has no launcher activity");
                final String msg = "Cannot launch " + packageName +
                        ": no installed launcher activity";
                activity.runOnUiThread(new ActionRunnable(callback, msg, 19));
                return;
            }
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context such
            // as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The status is recorded as launching before the BackgroundTask carrying the request
            // ID, package and intent is posted with code 7.
            updateState(job, "launching", "Launching installed app");
            activity.runOnUiThread(new BackgroundTask(callback, job.requestId, packageName, intent, 7));
        } catch (IOException | RuntimeException e) {
            // If a job was loaded it is marked failed. An IOException from that write is ignored
            // so the UI message below is still posted.
            if (job != null) {
                String errMsg = e.getMessage();
                // The message falls back to the exception's simple class name when null or blank,
                // so a bare IOException gives IOException; otherwise line breaks become spaces.
                if (errMsg == null || errMsg.trim().isEmpty()) {
                    errMsg = e.getClass().getSimpleName();
                } else {
                    errMsg = sanitizeText(errMsg);
                }
                try {
                    updateState(job, "failed", "Launch processing failed: " + errMsg);
                } catch (IOException ioEx) { }
            }
            String errMsg = e.getMessage();
            if (errMsg == null || errMsg.trim().isEmpty()) {
                errMsg = e.getClass().getSimpleName();
            } else {
                errMsg = sanitizeText(errMsg);
            }
            activity.runOnUiThread(new ActionRunnable(callback, "App launch failed: " + errMsg,
                    19));
        }
    }

    public LaunchJob loadJob(String jobId) throws IOException {
        // Unlike install jobs there is no payload. A missing request file gives null, an ID
        // mismatch or a bad package throws, and a missing status file gives empty status.
        if (!isValidJobId(jobId)) return null;
        File dir = new File(this.jobsDir, jobId);
        File requestFile = new File(dir, "request.properties");
        File statusFile = new File(dir, "status.properties");
        if (!requestFile.isFile()) return null;
        Properties reqProps = loadProperties(requestFile);
        if (!jobId.equals(reqProps.getProperty("requestId", ""))) {
            throw new IOException("launch request ID does not match its directory");
        }
        String pkg = reqProps.getProperty("package", "");
        // The package must be at most 255 characters and have at least two dot-separated parts,
        // each starting with a letter or underscore; com.example.app passes, while app or com..app
        // fails.
        if (pkg == null || pkg.length() > 255 ||
            !pkg.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")) {
            throw new IOException("invalid package in launch request");
        }
        Properties statusProps = statusFile.isFile() ? loadProperties(statusFile) : new Properties();
        return new LaunchJob(dir, jobId, pkg, statusProps);
    }

    // Keeps the newest 20 finished jobs and deletes older ones that hold only known files
    public void pruneOldJobs(ArrayList<LaunchJob> jobs) {
        if (jobs.size() <= 20) return;
        // Sorting is ascending by updatedAt and then requestId, so indices below jobs.size() minus
        // 20 are the oldest; for example, 22 finished jobs leave indices 0 and 1 as candidates.
        Collections.sort(jobs, new UpdatedAtComparator(1));
        int excess = jobs.size() - 20;
        for (int i = 0; i < excess; i++) {
            LaunchJob oldest = jobs.get(i);
            if (oldest == null) continue;
            File oldDir = oldest.directory;
            String terminalState = oldest.statusProperties.getProperty("state", "queued");
            // The state is checked again here, so a non-terminal job in the list is never deleted.
            boolean isTerminal = "launched".equals(terminalState) ||
                    "failed".equals(terminalState) || "cancelled".equals(terminalState);
            if (!isTerminal || !isValidJobId(oldest.requestId) ||
                !oldDir.getParentFile().equals(this.jobsDir)) continue;
            File[] fds = oldDir.listFiles();
            if (fds == null) continue;
            boolean allValid = true;
            for (File fd : fds) {
                String fdName = fd.getName();
                // Only request.properties and status.properties may be present; any other entry
                // keeps the directory.
                if (fd.isDirectory() ||
                    (!"request.properties".equals(fdName) && !"status.properties".equals(fdName))) {
                    allValid = false;
                    break;
                }
            }
            if (allValid) {
                boolean cleaned = true;
                for (File fd : fds) {
                    // Deletion stops at the first failure and leaves the directory in place.
                    if (!fd.delete()) { cleaned = false; break; }
                }
                if (cleaned) oldDir.delete();
            }
        }
    }

    public void quarantineJob(String jobId) {
        if (!isValidJobId(jobId)) return;
        File jobDir = new File(this.jobsDir, jobId);
        // The dot-prefixed name keeps later scans from seeing the directory, and the timestamp
        // separates repeated quarantines of one ID.
        File quarantine = new File(this.jobsDir, ".invalid-" + System.currentTimeMillis() +
                "-" + jobId);
        if (jobDir.isDirectory()) jobDir.renameTo(quarantine);
    }

    /**
     * Holds LOCK while writing; no launch component is recorded through this path.
     */
    public static void updateState(LaunchJob job, String state, String message) throws IOException {
        synchronized (LOCK) {
            writeStatus(job, state, message, null);
        }
    }

    /**
     * Takes no lock; updateState supplies it. Because it reads the on-disk state, a job already
     * launched, failed or cancelled keeps that state unless the same state is rewritten, and the
     * in-memory status is refreshed either way.
     */
    public static void writeStatus(LaunchJob job, String state, String message,
            String launchComponent) throws IOException {
        File statusFile = new File(job.directory, "status.properties");
        Properties current = statusFile.isFile() ? loadProperties(statusFile) : new Properties();
        String currentState = current.getProperty("state", "queued");
        // Finished jobs only accept a rewrite of the same state
        if (("launched".equals(currentState) || "failed".equals(currentState) ||
             "cancelled".equals(currentState)) &&
            !currentState.equals(state)) {
            job.statusProperties.clear();
            job.statusProperties.putAll(current);
            return;
        }

        Properties updated = new Properties();
        // Earlier keys are carried over. The message is always written, as an empty string when
        // null, rather than removed.
        updated.putAll(current);
        updated.setProperty("format", "1");
        updated.setProperty("jobType", "launch");
        updated.setProperty("requestId", job.requestId);
        updated.setProperty("package", job.packageName);
        updated.setProperty("state", state);
        updated.setProperty("message", sanitizeText(message));
        updated.setProperty("updatedAt", Long.toString(System.currentTimeMillis()));
        // A launched write stamps launchedAt and launchDispatchedAt with one shared timestamp,
        // stores the component only when it is non-empty, and sets fixed verification flags.
        if ("launched".equals(state)) {
            long now = System.currentTimeMillis();
            updated.setProperty("launchedAt", Long.toString(now));
            updated.setProperty("launchDispatchedAt", Long.toString(now));
            if (launchComponent != null && !launchComponent.isEmpty()) {
                updated.setProperty("launchComponent", sanitizeText(launchComponent));
            }
            updated.setProperty("launchDispatchVerified", "true");
            updated.setProperty("launchVisibilityVerified", "false");
            updated.setProperty("launchVisibilityVerification", "unsupported_by_android_app_sandbox"
                );
        }
        File parent = statusFile.getParentFile();
        // The temp-file, fsync and atomic move steps match ApkInstallStore.storeProperties, so
        // readers see either the old or the new status file.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("cannot create launch status directory");
        }
        String tmpName = "." + statusFile.getName() + ".tmp." + Thread.currentThread().getId() + "." +
                System.nanoTime();
        File tmpFile = new File(parent, tmpName);
        try (FileOutputStream out = new FileOutputStream(tmpFile, false)) {
            updated.store(out, "blackwall-core durable launch state");
            out.getFD().sync();
        }
        Files.move(tmpFile.toPath(), statusFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        // The in-memory copy is refreshed only after the move succeeds.
        job.statusProperties.clear();
        job.statusProperties.putAll(updated);
    }

    public static String sanitizeText(String text) {
        // Null becomes an empty string; otherwise CR and LF turn into spaces and the ends are
        // trimmed.
        if (text == null) return "";
        return TextSanitizer.sanitizeText(text, '\n', ' ', '\r', ' ');
    }

    public static boolean isValidJobId(String id) {
        // Same rule as ApkInstallStore.isValidJobId: 3 to 96 characters of letters, digits, dot,
        // underscore or hyphen.
        if (id == null || id.length() < 3 || id.length() > 96) return false;
        return id.matches("[A-Za-z0-9._-]+");
    }

    public static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            props.load(fis);
        }
        return props;
    }

    public LaunchStore(ProcessBuilder processBuilder, File jobsDir) {
        // Stores the given process builder as context and uses the jobs directory as given,
        // without deriving it from app storage.
        this.context = processBuilder;
        this.jobsDir = jobsDir;
    }
}
