/*
 * Persists two small records as properties files under the app's files directory: the host
 * supervision intent and the maintenance status, one file per store instance. Every locked
 * mutation reads the current state, checks it, builds the next state and writes it, all under a
 * static lock that all instances share. Most of them first compare an expected revision and return
 * the current state unchanged when it differs, so callers act as compare-and-set clients;
 * bumpRevision advances the revision without checking. Reads fall back to a default state on any
 * absent, oversized, malformed or wrong-schema file. Writes cap the bytes and rethrow IOException
 * unchecked.
 */
package app.claw;

import android.content.Context;

import app.assets.TextSanitizer;

import chat.StateParsers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public final class ClawStateStore {
    /**
     * Static, so it serializes maintenance read-modify-write across every instance in the process,
     * not only within one instance.
     */
    public static final Object maintenanceLock = new Object();
    public static final Object supervisionLock = new Object();
    /**
     * Bounds both reads and writes to 16384 bytes; a larger file is treated as absent, and a
     * larger serialized state fails the write.
     */
    private static final int MAX_STATE_BYTES = 16 * 1024;
    /**
     * Details longer than 240 chars are cut to their first 240.
     */
    private static final int MAX_DETAIL_CHARS = 240;
    public final File stateFile;

    /** Kind 1 selects the supervision state; any other kind the maintenance state. */
    public ClawStateStore(Context context, int kind) {
        // Both paths are relative to the application context's files directory, so the store
        // resolves to the same file whichever Context the caller passes.
        stateFile = new File(context.getApplicationContext().getFilesDir(),
                kind == 1 ? "state/claw/supervision.properties"
                        : "state/claw/maintenance.properties");
    }

    public ClawStateStore(File stateFile) {
        this.stateFile = stateFile;
    }

    /**
     * Holds the lock so the read cannot interleave with a locked read-modify-write;
     * readSupervision on its own does not lock.
     */
    public SupervisionState getSupervision() {
        synchronized (supervisionLock) {
            return readSupervision();
        }
    }

    /**
     * Keeps the desired status and revision but clears the observed process, so a restart request
     * always drops the previous pid. Attempts are clamped to 0 through 3 (for example 5 becomes 3
     * and -1 becomes 0), and a negative backoff becomes 0.
     */
    public SupervisionState requestSupervision(
            long expectedRevision,
            int restartAttempt,
            long backoffUntilMs,
            String failure,
            String detail) {
        synchronized (supervisionLock) {
            SupervisionState current = readSupervision();
            // A stale revision returns the stored state without writing, and callers can tell from
            // the returned revision that their request was superseded.
            if (current.revision != expectedRevision) return current;
            SupervisionState next = new SupervisionState(
                    current.status,
                    expectedRevision,
                    false,
                    0L,
                    Math.max(0, Math.min(3, restartAttempt)),
                    Math.max(0L, backoffUntilMs),
                    validateFailureCode(failure),
                    sanitizeFailureDetail(detail),
                    System.currentTimeMillis());
            writeSupervision(next);
            return next;
        }
    }

    public SupervisionState recordObservedRunning(
            long expectedRevision,
            long startupId,
            String detail) {
        synchronized (supervisionLock) {
            SupervisionState current = readSupervision();
            // The pid must be above 1, matching readSupervision, which discards any stored state
            // that is observed running with a pid of 1 or less; this write therefore never
            // produces a file that reads back as the default.
            if (current.revision != expectedRevision || startupId <= 1L) return current;
            // Records status 1 (RUNNING) and the pid, and resets the restart count, backoff and
            // failure code.
            SupervisionState next = new SupervisionState(
                    1,
                    expectedRevision,
                    true,
                    startupId,
                    0,
                    0L,
                    "",
                    sanitizeFailureDetail(detail),
                    System.currentTimeMillis());
            writeSupervision(next);
            return next;
        }
    }

    /**
     * Keeps the desired status at 1 (RUNNING) while storing the failure code, and clears the
     * observed process, restart count and backoff.
     */
    public SupervisionState recordFailure(String failure, String detail, long expectedRevision) {
        synchronized (supervisionLock) {
            SupervisionState current = readSupervision();
            if (current.revision != expectedRevision) return current;
            SupervisionState next = new SupervisionState(
                    1,
                    expectedRevision,
                    false,
                    0L,
                    0,
                    0L,
                    validateFailureCode(failure),
                    sanitizeFailureDetail(detail),
                    System.currentTimeMillis());
            writeSupervision(next);
            return next;
        }
    }

    /**
     * Replaces only the detail and keeps the status, restart count, backoff and failure; the
     * observed running flag and pid are still reset to false and 0.
     */
    public SupervisionState updateDetail(long expectedRevision, String detail) {
        synchronized (supervisionLock) {
            SupervisionState current = readSupervision();
            if (current.revision != expectedRevision) return current;
            SupervisionState next = new SupervisionState(
                    current.status,
                    expectedRevision,
                    false,
                    0L,
                    current.restartAttempt,
                    current.backoffUntilMs,
                    current.failure,
                    sanitizeFailureDetail(detail),
                    System.currentTimeMillis());
            writeSupervision(next);
            return next;
        }
    }

    /**
     * Increments the revision without an expected-revision check, so every caller still holding
     * the old revision gets the unchanged state back from its next conditional call. desiredStatus
     * must be 1 or 2, otherwise writeSupervision throws NullPointerException. For example, from
     * the default state this yields revision 1.
     */
    public SupervisionState bumpRevision(int desiredStatus, String detail) {
        synchronized (supervisionLock) {
            SupervisionState current = readSupervision();
            SupervisionState next = new SupervisionState(
                    desiredStatus,
                    current.revision + 1,
                    current.observedRunning,
                    current.observedPid,
                    0,
                    0L,
                    "",
                    sanitizeFailureDetail(detail),
                    System.currentTimeMillis());
            writeSupervision(next);
            return next;
        }
    }

    /** Applies the update only while the given revision is still running. */
    public MaintenanceState updateMaintenance(
            long expectedRevision,
            int status,
            String failure,
            String detail) {
        synchronized (maintenanceLock) {
            MaintenanceState current = readMaintenance();
            // Status 2 is RUNNING, so once a run has been stored as SUCCEEDED or FAILED, further
            // updates for the same revision are ignored.
            if (current.revision != expectedRevision
                    || current.status != 2) return current;
            // The failure code is stored as given, while the detail is sanitized and the
            // restoreRunning flag is carried over from the stored state.
            MaintenanceState next = new MaintenanceState(
                    expectedRevision,
                    status,
                    current.restoreRunning,
                    failure,
                    sanitizeDetail(detail),
                    System.currentTimeMillis());
            writeMaintenance(next);
            return next;
        }
    }

    /**
     * Not synchronized itself; the locked methods call it inside the lock, and other callers get
     * whatever is on disk at that moment.
     */
    public SupervisionState readSupervision() {
        File file = stateFile;
        Properties properties = new Properties();
        try {
            // Absent, empty or over-limit files return the default without opening the file.
            if (!file.isFile() || file.length() <= 0
                    || file.length() > MAX_STATE_BYTES) {
                return SupervisionState.defaultState();
            }
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
            }
        } catch (IOException | IllegalArgumentException ignored) {
            return SupervisionState.defaultState();
        }
        // Only schema "1" is understood; a missing or different schema yields the default.
        if (!"1".equals(properties.getProperty("schema", ""))) {
            return SupervisionState.defaultState();
        }
        // Any NumberFormatException from the numeric fields, or an IllegalArgumentException from
        // the status parser, lands in the catch below and yields the default.
        try {
            int status = StateParsers.parseSupervisorDesired(
                    properties.getProperty("desired", "STOPPED"));
            long revision = Long.parseLong(
                    properties.getProperty("revision", "0"));
            boolean observed = Boolean.parseBoolean(
                    properties.getProperty("observed_running", "false"));
            long observedPid = Long.parseLong(properties.getProperty("observed_pid", "0"));
            // Parsed as a long, cast to int and then clamped, so a stored "7" reads back as 3.
            int attempt = Math.max(0, Math.min(3,
                    (int) Long.parseLong(properties.getProperty("restart_attempt", "0"))));
            long backoff = Long.parseLong(properties.getProperty("backoff_until_ms", "0"));
            String failure = validateFailureCode(properties.getProperty("failure", ""));
            String detail = sanitizeFailureDetail(properties.getProperty("detail", ""));
            long updated = Long.parseLong(properties.getProperty("updated_at_ms", "0"));
            // One invalid field discards the whole state rather than repairing it, for example a
            // negative backoff, or observed running with a pid of 0 or 1.
            if (revision < 0 || observedPid < 0 || backoff < 0 || updated < 0
                    || (observed && observedPid <= 1L)) {
                return SupervisionState.defaultState();
            }
            return new SupervisionState(
                    status,
                    revision,
                    observed,
                    observed ? observedPid : 0L,
                    attempt,
                    backoff,
                    failure,
                    detail,
                    updated);
        } catch (IllegalArgumentException ignored) {
            return SupervisionState.defaultState();
        }
    }

    public void writeSupervision(SupervisionState state) {
        try {
            Properties properties = new Properties();
            properties.setProperty("schema", "1");
            // Status 1 maps to RUNNING and 2 to STOPPED; any other value throws
            // NullPointerException before anything is written.
            properties.setProperty("desired", switch (state.status) {
                case 1 -> "RUNNING";
                case 2 -> "STOPPED";
                default -> throw new NullPointerException();
            });
            properties.setProperty("revision", Long.toString(state.revision));
            properties.setProperty("observed_running",
                    Boolean.toString(state.observedRunning));
            properties.setProperty("observed_pid", Long.toString(state.observedPid));
            properties.setProperty("restart_attempt",
                    Integer.toString(state.restartAttempt));
            properties.setProperty("backoff_until_ms", Long.toString(state.backoffUntilMs));
            // Failure and detail are revalidated here, so the file never holds a value that
            // readSupervision would change on the next read.
            properties.setProperty("failure", validateFailureCode(state.failure));
            properties.setProperty("detail", sanitizeFailureDetail(state.detail));
            properties.setProperty("updated_at_ms", Long.toString(state.updatedAtMs));
            ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
            properties.store(output, "Wishware Claw host-supervision intent");
            byte[] bytes = output.toByteArray();
            // The size is checked after serializing, because escaping in Properties.store can make
            // the output larger than the raw values.
            if (bytes.length > MAX_STATE_BYTES) {
                throw new IOException("CLAW_SUPERVISION_STATE_TOO_LARGE");
            }
            RuntimeDeployer.writeBytesDurably(stateFile, bytes);
        } catch (IOException failure) {
            // The original IOException propagates as is, even through public methods that do not
            // declare it.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Accepts an uppercase letter followed by 2 to 95 uppercase letters, digits or underscores, so
     * 3 to 96 chars in all: "OK" is rejected and "CLAW_EXIT" accepted. Null and every other string
     * become "".
     */
    public static String validateFailureCode(String failure) {
        return failure != null && failure.matches("[A-Z][A-Z0-9_]{2,95}")
                ? failure : "";
    }

    /**
     * Passes newline and carriage return, each paired with a space, to TextSanitizer.sanitizeText,
     * then truncates; null becomes "". A 300-char result keeps its first 240 chars.
     */
    public static String sanitizeFailureDetail(String detail) {
        if (detail == null) return "";
        String sanitized = TextSanitizer.sanitizeText(detail, '\n', ' ', '\r', ' ');
        return sanitized.length() <= MAX_DETAIL_CHARS
                ? sanitized : sanitized.substring(0, MAX_DETAIL_CHARS);
    }

    /**
     * Uses the same size, load and schema gates as readSupervision and falls back to the
     * maintenance default on any of them.
     */
    public MaintenanceState readMaintenance() {
        File file = stateFile;
        Properties properties = new Properties();
        try {
            if (!file.isFile() || file.length() <= 0
                    || file.length() > MAX_STATE_BYTES) {
                return MaintenanceState.defaultState();
            }
            try (FileInputStream input = new FileInputStream(file)) {
                properties.load(input);
            }
        } catch (IOException | IllegalArgumentException ignored) {
            return MaintenanceState.defaultState();
        }
        if (!"1".equals(properties.getProperty("schema", ""))) {
            return MaintenanceState.defaultState();
        }
        try {
            int status = StateParsers.parseMaintenanceStatus(
                    properties.getProperty("status", "IDLE"));
            long revision = Long.parseLong(properties.getProperty("revision", "0"));
            boolean running = Boolean.parseBoolean(
                    properties.getProperty("restore_running", "false"));
            String failure = properties.getProperty("failure", "");
            // Unlike validateFailureCode, the code is trimmed before matching, so " CLAW_X " reads
            // back as "CLAW_X".
            failure = failure == null ? "" : failure.trim();
            if (!failure.matches("[A-Z][A-Z0-9_]{2,95}")) failure = "";
            String detail = sanitizeDetail(properties.getProperty("detail", ""));
            long updated = Long.parseLong(properties.getProperty("updated_at_ms", "0"));
            // A negative revision or timestamp discards the whole record.
            if (revision < 0 || updated < 0) return MaintenanceState.defaultState();
            return new MaintenanceState(
                    revision,
                    status,
                    running,
                    failure,
                    detail,
                    updated);
        } catch (IllegalArgumentException ignored) {
            return MaintenanceState.defaultState();
        }
    }

    public void writeMaintenance(MaintenanceState state) {
        try {
            Properties properties = new Properties();
            properties.setProperty("schema", "1");
            properties.setProperty("revision", Long.toString(state.revision));
            // Status 1 to 4 map to IDLE, RUNNING, SUCCEEDED and FAILED; any other value throws
            // NullPointerException before anything is written.
            properties.setProperty("status", switch (state.status) {
                case 1 -> "IDLE";
                case 2 -> "RUNNING";
                case 3 -> "SUCCEEDED";
                case 4 -> "FAILED";
                default -> throw new NullPointerException();
            });
            properties.setProperty("restore_running",
                    Boolean.toString(state.restoreRunning));
            // Failure and detail are written as held in the state; updateMaintenance has already
            // sanitized the detail, and readMaintenance filters the failure code on the next read.
            properties.setProperty("failure", state.failure);
            properties.setProperty("detail", state.detail);
            properties.setProperty("updated_at_ms", Long.toString(state.updatedAtMs));
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            properties.store(output, "Wishware Claw maintenance state");
            byte[] bytes = output.toByteArray();
            if (bytes.length > MAX_STATE_BYTES) {
                throw new IOException("CLAW_MAINTENANCE_STATE_TOO_LARGE");
            }
            RuntimeDeployer.writeBytesDurably(stateFile, bytes);
        } catch (IOException failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Applies the same newline replacement and 240-char cap as sanitizeFailureDetail and is used
     * for the maintenance record.
     */
    public static String sanitizeDetail(String detail) {
        if (detail == null) return "";
        String sanitized = TextSanitizer.sanitizeText(detail, '\n', ' ', '\r', ' ');
        return sanitized.length() <= MAX_DETAIL_CHARS
                ? sanitized : sanitized.substring(0, MAX_DETAIL_CHARS);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type and the cast is erased, so the
        // checked exception escapes without a throws clause; the RuntimeException return type only
        // lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
