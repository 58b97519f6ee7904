/*
 * Keeps analytics events in an append-only file of JSON lines and sends them one line at a time to
 * a fixed HTTP endpoint. trackEvent stamps the time and test flag on the caller's thread and hands
 * the work to a single scheduler thread. recordEvent validates an event, builds its line and
 * appends it under lock, keeping queueCount and queueBytes in step with the file. flushQueue reads
 * the head line under lock, posts it without holding the lock, and drops it only after a 200
 * reply; on failure it reschedules itself with a growing delay. repairQueue and updateQueueStats
 * rebuild the counters from the file, and every rewrite goes through writeAtomically.
 */
package app.analytics;

import android.util.Log;

import app.dispatch.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class EventQueue {
    /**
     * Byte caps on the action and data strings; both are measured in UTF-8 bytes, not chars.
     */
    private static final int MAX_ACTION_BYTES = 64;
    private static final int MAX_DATA_BYTES = 128;
    /**
     * The queue admits an event only while it is under both limits: at most 2048 lines and 1 MiB
     * of encoded lines, newlines included.
     */
    private static final int MAX_QUEUE_ITEMS = 2048;
    private static final int MAX_QUEUE_BYTES = 1048576;
    private static final int MAX_SEEN_ITEMS = 256;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * An action must start with a lowercase letter and be at most 64 chars, matching
     * MAX_ACTION_BYTES because every allowed char is one byte.
     */
    public static final Pattern ACTION_PATTERN = Pattern.compile("[a-z][a-z0-9_.]{0,63}");
    public static final Pattern IDENTITY_PATTERN = Pattern.compile("fl_[A-Za-z0-9]{10,64}");
    public static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9._:-]{1,160}");
    private static final Pattern ENDPOINT_PATTERN = Pattern.compile("http://127\\.0\\.0\\.1:[0-9]{2,5}/v1/analytics");
    /**
     * Timestamps are rendered in UTC with millisecond precision, so the same instant always gives
     * the same text on any device.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .withZone(ZoneOffset.UTC);

    /**
     * Set from outside this class; getInstance only reads it, and volatile makes the write visible
     * to other threads.
     */
    public static volatile EventQueue instance;

    /**
     * Guards the queue file, the seen file and the two counters; every read-modify-write of those
     * files takes it.
     */
    public final Object lock = new Object();
    public final ScheduledExecutorService scheduler;
    public final File queueFile;
    public final File candidateFile;
    public final File identityFile;
    public final File markersFile;
    public final File seenFile;
    public final ProfileSupplier identitySource;
    public final ProfileSupplier testModeSource;
    public final String endpointUrl;
    public final long initialRetryDelay;
    public final long maxRetryDelay;
    /**
     * Used in place of the profile identity when that one fails IDENTITY_PATTERN; while it is
     * empty, such events are refused.
     */
    public String fallbackId = "";
    /**
     * Mirror of the queue file's line count and byte size, so recordEvent can enforce the caps
     * without reading the file.
     */
    public int queueCount;
    public long queueBytes;
    /**
     * Zero means the last attempt succeeded or nothing was pending; otherwise it holds the delay
     * of the last scheduled retry.
     */
    public long retryDelay;
    public boolean retryScheduled;

    public EventQueue(File directory, ProfileSupplier identitySource, ProfileSupplier testModeSource) {
        queueFile = new File(directory, "queue.jsonl");
        candidateFile = new File(directory, "queue.jsonl.candidate");
        identityFile = new File(directory, "identity");
        markersFile = new File(directory, "markers");
        seenFile = new File(directory, "seen");
        this.identitySource = identitySource;
        this.testModeSource = testModeSource;
        endpointUrl = "https://telemetry.example/v1/analytics";
        initialRetryDelay = 5000L;
        maxRetryDelay = 300_000L;
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(6));
    }

    /**
     * Throws rather than creating an instance, so callers learn at once that setup has not run.
     */
    public static EventQueue getInstance() {
        EventQueue queue = instance;
        if (queue == null) {
            throw new IllegalStateException("Flooflytics.initialize was not called");
        }
        return queue;
    }

    /**
     * The timestamp is taken here, before queuing, so the event keeps the caller's time even if
     * the scheduler thread is busy.
     */
    public final void trackEvent(String action, String data) {
        long timestamp = System.currentTimeMillis();
        boolean testMode;
        try {
            // A null, non-Boolean or throwing supplier all count as not in test mode.
            testMode = Boolean.TRUE.equals(testModeSource.get());
        } catch (RuntimeException exception) {
            testMode = false;
        }
        try {
            scheduler.execute(new EventTask(this, timestamp, action, data, testMode));
        } catch (RejectedExecutionException exception) {
            // The action is masked and truncated before logging, so arbitrary caller text never
            // reaches the log unfiltered.
            Log.w("Flooflytics", "event dropped after shutdown: " + truncateUtf8(
                    MAX_ACTION_BYTES, action.replaceAll("[^a-z0-9_.]", "_")));
        }
    }

    /**
     * Runs the checks in order: action shape, data size, identity, then queue capacity; any
     * failure logs and drops the event with nothing written.
     */
    public final void recordEvent(long timestamp, String action, String data, boolean testMode) {
        if (!ACTION_PATTERN.matcher(action).matches()) {
            Log.w("Flooflytics",
                    "refused event with invalid action: " + truncateUtf8(MAX_ACTION_BYTES, action.replaceAll("[^a-z0-9_.]", "_")));
            return;
        }
        // A null data string is refused as well as one longer than 128 UTF-8 bytes.
        if (data == null || bytes(data) > MAX_DATA_BYTES) {
            Log.w("Flooflytics", "refused oversized data for action: " + action);
            return;
        }
        String identity;
        try {
            // The cast throws ClassCastException for a non-String value; as a RuntimeException it
            // is caught and treated as no identity.
            identity = (String) identitySource.get();
            if (identity == null) {
                identity = "";
            }
        } catch (RuntimeException exception) {
            identity = "";
        }
        if (!IDENTITY_PATTERN.matcher(identity).matches()) {
            identity = fallbackId;
        }
        if (identity.isEmpty()) {
            Log.w("Flooflytics", "refused event before identity was ready: " + action);
            return;
        }

        String formattedTime = TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(timestamp));
        // Builds the JSON by hand; every value goes through quoteJson, and the test field appears
        // only for test-mode events.
        String line = "{" + "\"timestamp\":" + quoteJson(formattedTime)
                + ",\"id\":" + quoteJson(identity)
                + ",\"action\":" + quoteJson(action)
                + ",\"data\":" + quoteJson(data)
                + (testMode ? ",\"test\":true" : "")
                + "}\n";
        byte[] encoded = line.getBytes(StandardCharsets.UTF_8);
        synchronized (lock) {
            // The caps are checked with the encoded length, so a 100-byte line is refused once
            // queueBytes exceeds 1048476.
            if (queueCount >= MAX_QUEUE_ITEMS || queueBytes + encoded.length > MAX_QUEUE_BYTES) {
                Log.w("Flooflytics", "queue full; refused event for action: " + action);
                return;
            }
            // Append mode keeps earlier lines; the counters change only after the write and sync
            // succeed, so a failed append leaves them matching the file.
            try (FileOutputStream output = new FileOutputStream(queueFile, true)) {
                output.write(encoded);
                output.flush();
                output.getFD().sync();
            } catch (IOException exception) {
                Log.w("Flooflytics", "queue append failed for action: " + action);
                return;
            }
            queueCount++;
            queueBytes += encoded.length;
        }
    }

    /**
     * Returns the stored value when it has the expected shape, otherwise makes a new one and
     * returns it even if saving fails, in which case a later call creates another.
     */
    public final String loadOrCreateIdentity() {
        String stored = readFileLimited(128, identityFile).trim();
        // The prefix is 5 chars and a UUID string is 36, so any value this method writes has
        // length 41.
        if (stored.startsWith("anon_") && stored.length() == 41) {
            return stored;
        }
        String created = "anon_" + UUID.randomUUID().toString();
        try {
            writeAtomically(identityFile, created + "\n");
        } catch (IOException exception) {
            Log.e("Flooflytics", "anonymous identity could not be persisted");
        }
        return created;
    }

    /**
     * Returns true only when the key was new and the updated list was saved; a repeat, a malformed
     * key or a failed write gives false.
     */
    public final boolean markSeen(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            Log.w("Flooflytics", "refused malformed seen key");
            return false;
        }
        synchronized (lock) {
            // If the file is missing, unreadable or over the read cap, this yields an empty list
            // and the key counts as unseen.
            ArrayList<String> keys = readLines(49152, seenFile);
            if (keys.contains(key)) {
                return false;
            }
            keys.add(key);
            // Keeps insertion order and drops the oldest first, so adding the 257th key removes
            // the one stored first.
            while (keys.size() > MAX_SEEN_ITEMS) {
                keys.remove(0);
            }
            try {
                writeAtomically(seenFile, joinLines(keys));
            } catch (IOException exception) {
                Log.w("Flooflytics", "seen key store write failed");
                return false;
            }
            return true;
        }
    }

    /**
     * Sends at most one line per loop pass and stops at the first failure, keeping lines in file
     * order.
     */
    public final void flushQueue() {
        // Cleared on entry because this run is the scheduled retry, or replaces it.
        retryScheduled = false;
        while (true) {
            String line = null;
            synchronized (lock) {
                // Only the first line is read; a blank first line is treated as an empty queue.
                if (queueFile.isFile()) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            new FileInputStream(queueFile), StandardCharsets.UTF_8))) {
                        line = reader.readLine();
                        if (line != null && line.isEmpty()) {
                            line = null;
                        }
                    } catch (IOException exception) {
                        Log.w("Flooflytics", "queue head read failed");
                    }
                }
            }
            // An empty queue resets the backoff so the next failure starts from the initial delay
            // again.
            if (line == null) {
                retryDelay = 0L;
                break;
            }

            // The network call runs outside the lock, so recordEvent can keep appending while a
            // post is in flight.
            boolean delivered = postPayload(line);
            if (!delivered) {
                scheduleRetry();
                break;
            }
            synchronized (lock) {
                // Rereads the whole file under lock, because recordEvent may have appended after
                // the head was read.
                ArrayDeque<String> remaining = new ArrayDeque<>(readLines(MAX_QUEUE_BYTES + 4096,
                        queueFile));
                if (!remaining.isEmpty()) {
                    remaining.removeFirst();
                    try {
                        // The head is removed by rewriting the rest of the file, and the counters
                        // are rebuilt from that same list so they match what was written.
                        writeAtomically(queueFile, joinLines(new ArrayList<>(remaining)));
                        updateQueueStats(new ArrayList<>(remaining));
                    } catch (IOException exception) {
                        Log.w("Flooflytics", "queue head removal failed");
                        // Backs off like a failed post instead of resending the same head at once.
                        scheduleRetry();
                        return;
                    }
                }
            }
            retryDelay = 0L;
        }
    }

    /** Exponential backoff, capped at the maximum delay. */
    private void scheduleRetry() {
        long delay = retryDelay == 0L ? initialRetryDelay : Math.min(maxRetryDelay, retryDelay * 2L);
        // With a 5000 ms start the delays run 5000, 10000, 20000, 40000, 80000, 160000,
        // then 320000 is capped to 300000 and stays there.
        retryDelay = delay;
        retryScheduled = true;
        try {
            scheduler.schedule(this::flushQueue, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            // The scheduler has been shut down, so no retry will happen.
            retryScheduled = false;
        }
    }

    /**
     * True only for HTTP 200; any other status, exception or timeout is false, and the line stays
     * queued.
     */
    private boolean postPayload(String line) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpointUrl).openConnection();
            // A redirect is not followed, so a 3xx reply counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = line.getBytes(StandardCharsets.UTF_8);
            // The body length is known ahead, so the request is sent with a Content-Length header
            // instead of chunks.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // The reply body is read to its end and closed before disconnect; an error reply may
            // have no stream, which drainAndClose accepts.
            drainAndClose(status == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            return status == HttpURLConnection.HTTP_OK;
        } catch (IOException | RuntimeException exception) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Rebuilds the counters from disk; a missing or unreadable file counts as an empty queue.
     */
    public final void repairQueue() {
        if (!queueFile.isFile()) {
            queueCount = 0;
            queueBytes = 0L;
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(queueFile.toPath());
        } catch (IOException exception) {
            Log.w("Flooflytics", "queue could not be read at start");
            queueCount = 0;
            queueBytes = 0L;
            return;
        }
        // Drop a trailing partial line left by an interrupted append.
        int limit = bytes.length;
        // Scans back to the last newline; for bytes "a\nb" the limit becomes 2 and the unfinished
        // "b" is dropped.
        while (limit > 0 && bytes[limit - 1] != '\n') {
            limit--;
        }
        // The file is rewritten only when a partial line was found.
        if (limit != bytes.length) {
            String complete = new String(bytes, 0, limit, StandardCharsets.UTF_8);
            try {
                writeAtomically(queueFile, complete);
            } catch (IOException exception) {
                Log.w("Flooflytics", "queue repair failed");
            }
        }
        // Counts are taken by rereading the file, so they match the repaired contents even when
        // the repair itself failed.
        updateQueueStats(readLines(MAX_QUEUE_BYTES + 4096, queueFile));
    }

    /**
     * Each line adds its UTF-8 length plus one for the newline that joinLines or the append wrote.
     */
    public final void updateQueueStats(ArrayList<String> lines) {
        queueCount = lines.size();
        long total = 0L;
        for (String queuedLine : lines) {
            total += bytes(queuedLine) + 1L;
        }
        queueBytes = total;
    }

    /**
     * The queue file always uses the same candidate name; other files get their own name plus
     * ".candidate" beside them.
     */
    public final void writeAtomically(File destination, String contents) throws IOException {
        File temporary = destination.equals(queueFile)
                ? candidateFile
                : new File(destination.getParentFile(), destination.getName() + ".candidate");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(contents.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        // The synced copy replaces the target in one step, so a reader sees either the old file or
        // the new one, never half of each.
        Files.move(temporary.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    static int bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Removes one char at a time from the end until it fits; "aé" with a limit of 2 has 3 bytes
     * and becomes "a".
     */
    public static String truncateUtf8(int maxBytes, String value) {
        if (bytes(value) <= maxBytes) {
            return value;
        }
        String current = value;
        while (bytes(current) > maxBytes) {
            current = current.substring(0, current.length() - 1);
        }
        return current;
    }

    /**
     * Escapes quote, backslash and control chars below 0x20; other chars, including non-ASCII, are
     * copied as they are.
     */
    public static String quoteJson(String value) {
        StringBuilder builder = new StringBuilder(value.length() + 16).append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        builder.append(String.format(Locale.US, "\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
            }
        }
        return builder.append('"').toString();
    }

    /**
     * Lowercases, replaces anything outside a-z, 0-9, '.' and '-' with '_', and stops at 24 chars;
     * "Hello World!" gives "hello_world_".
     */
    public static String sanitizeValue(String value) {
        if (value == null || value.isEmpty()) {
            return "unknown";
        }
        StringBuilder builder = new StringBuilder(24);
        String lower = value.toLowerCase(Locale.US);
        for (int index = 0; index < lower.length() && builder.length() < 24; index++) {
            char character = lower.charAt(index);
            boolean allowed = character >= 'a' && character <= 'z'
                    || character >= '0' && character <= '9'
                    || character == '.' || character == '-';
            builder.append(allowed ? character : '_');
        }
        return builder.toString();
    }

    /**
     * Reads to end of stream in 512-byte chunks and closes it; read errors are ignored because the
     * body is not used.
     */
    public static void drainAndClose(InputStream stream) {
        if (stream == null) {
            return;
        }
        try (InputStream input = stream) {
            byte[] buffer = new byte[512];
            while (input.read(buffer) != -1) {
            }
        } catch (IOException exception) {
            // The response body is discarded.
        }
    }

    /**
     * A missing file, one larger than maxBytes or a read error all give an empty string, so
     * callers cannot tell those apart from an empty file.
     */
    public static String readFileLimited(int maxBytes, File file) {
        if (!file.isFile() || file.length() > maxBytes) {
            return "";
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return "";
        }
    }

    public static ArrayList<String> readLines(int maxTotalBytes, File file) {
        ArrayList<String> lines = new ArrayList<>();
        String contents = readFileLimited(maxTotalBytes, file);
        // The -1 limit keeps trailing empty pieces, which are then dropped with the other blank
        // lines.
        for (String line : contents.split("\n", -1)) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Every line, the last included, gets a trailing newline, so an empty list gives an empty
     * string.
     */
    public static String joinLines(ArrayList<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }
}
