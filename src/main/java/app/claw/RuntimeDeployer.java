package app.claw;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.assets.ApkInstallWorker;
import app.assets.BlackwallPaths;
import app.assets.ClawBridge;
import app.assets.CoreAssetInstaller;
import app.assets.LaunchStore;
import app.dispatch.JsonParser;
import app.onboarding.RuntimeFileFilter;

import com.dalrarix.wishware.ClawSupervisorService;
import com.dalrarix.wishware.WishwareActivity;
import com.dalrarix.wishware.ProjectStatusSnapshot;
import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.WishwareRuntime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Deploys the bundled FloofClaw runtime into the app's home and provisions its
// configuration, the Blackwall profiles and the Tokenwatch projection.
//
// Only actions/, floops/, app/ and bin/fclaw are replaced by a deployment; they
// are staged as candidates and swapped in atomically. config, secrets,
// workspace and .fclaw are preserved.
public abstract class RuntimeDeployer {
    /**
     * Profile ids that provisionModelProfiles creates when missing and resets to the provider
     * defaults on every call; the array order is the order in which missing profiles are appended.
     */
    public static final String[] MANAGER_PROFILE_IDS = {"wishware_manager", "floofclaw_manager", "floofclaw_work_manager"};
    /**
     * Monitor held by deployRuntime for the whole deployment and by provisionBlackwall while it
     * rewrites floofclaw_config.json, so the two do not edit the runtime home at the same time;
     * being a static object it coordinates threads of this process only.
     */
    public static final Object DEPLOY_LOCK = new Object();

    /**
     * Builds a one-line status such as "test=true;source=adb-override". The source is adb-override
     * whenever the state file holds a valid value, including "live", and build-default when it
     * holds none; the test flag comes from isTestTraffic.
     */
    public static String describeTrafficMode(Context context) {
        File filesDir = context.getApplicationContext().getFilesDir();
        String explicit = readTrafficMode(filesDir);
        String source = explicit.isEmpty() ? "build-default" : "adb-override";
        return "test=" + isTestTraffic(filesDir) + ";source=" + source;
    }

    /**
     * Accepts only "default", "test" or "live". "default" removes the state file, so
     * readTrafficMode falls back to the empty value; the other two are written as one ASCII line
     * through writeBytesDurably, which replaces the file atomically with mode 0600.
     */
    public static void setTrafficMode(Context context, String mode) throws IOException {
        Context appContext = context.getApplicationContext();
        File file = new File(appContext.getFilesDir(), "state/wishware-traffic-mode");
        // Deletion is refused for a symlink or anything that is not a regular file, so only a
        // plain file like the ones this method writes is removed.
        if ("default".equals(mode)) {
            if (!file.exists()) return;
            if (Files.isSymbolicLink(file.toPath())
                    || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("WISHWARE_TRAFFIC_MODE_INVALID");
            }
            Files.delete(file.toPath());
            // Syncing the parent makes the removal of the entry durable; syncDirectory ignores
            // errors, so the removal stands even if the sync fails.
            syncDirectory(file.getParentFile());
            return;
        }
        if (!"test".equals(mode) && !"live".equals(mode)) {
            throw new IOException("WISHWARE_TRAFFIC_MODE_INVALID");
        }
        writeBytesDurably(file, (mode + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Only an explicit "test" value enables test traffic; "live", a missing file and any
     * unreadable or invalid file all yield false.
     */
    public static boolean isTestTraffic(File filesDir) {
        String explicit = readTrafficMode(filesDir);
        if ("test".equals(explicit)) return true;
        if ("live".equals(explicit)) return false;
        return false;
    }

    /**
     * Returns "test", "live" or "" and never throws. A symlink, a non-regular file, a size outside
     * 1 to 16 bytes, an I/O error or any other trimmed content all read as empty; for example a
     * file holding "test\n" (5 bytes) trims to "test".
     */
    public static String readTrafficMode(File filesDir) {
        File file = new File(filesDir, "state/wishware-traffic-mode");
        if (!file.exists()) return "";
        try {
            if (Files.isSymbolicLink(file.toPath())
                    || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || file.length() <= 0 || file.length() > 16) {
                return "";
            }
            String value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
            return "test".equals(value) || "live".equals(value) ? value : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Leaves the URL untouched when test traffic is off. In test mode it appends test=true with
     * "?" or "&" depending on whether a query already exists, so ".../v1/responses" becomes
     * ".../v1/responses?test=true" and "...?a=1" becomes "...?a=1&test=true"; a null, empty or
     * fragment-bearing URL is rejected because the parameter would land after the "#".
     */
    public static String appendTestTrafficQuery(File filesDir, String url) {
        if (!isTestTraffic(filesDir)) return url;
        if (url == null || url.isEmpty() || url.indexOf('#') >= 0) {
            throw new IllegalArgumentException("WISHWARE_TRAFFIC_URL_INVALID");
        }
        // Any occurrence of the substring counts as present, so applying the method to its own
        // output returns it unchanged.
        if (url.contains("test=true")) return url;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "test=true";
    }

    /**
     * Keeps a marker-delimited query_params block in alvilia.config.toml in step with the traffic
     * mode: an existing block is cut out first, a fresh one is appended only in test mode, and the
     * file is rewritten only if the text changed. A missing file is a no-op; a symlink, a
     * non-regular file or a size outside 1 to 65536 bytes fails.
     */
    public static void applyCodexTrafficProfile(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        File file = new File(appContext.getFilesDir(), "home/.codex/alvilia.config.toml");
        if (!file.exists()) return;
        if (Files.isSymbolicLink(file.toPath())
                || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                || file.length() <= 0 || file.length() > 65536) {
            throw new IOException("WISHWARE_CODEX_TRAFFIC_PROFILE_INVALID");
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        final String beginMarker = "# WISHWARE_TEST_TRAFFIC_BEGIN";
        final String endMarker = "# WISHWARE_TEST_TRAFFIC_END";
        int begin = text.indexOf(beginMarker);
        int end = text.indexOf(endMarker);
        String updated;
        // The markers must form exactly one begin followed by one end; a lone marker, a reversed
        // order or a second copy of either is reported as an invalid profile rather than repaired
        // by guesswork.
        if (begin >= 0 || end >= 0) {
            if (begin < 0 || end < begin
                    || text.indexOf(beginMarker, begin + 1) >= 0
                    || text.indexOf(endMarker, end + 1) >= 0) {
                throw new IOException("WISHWARE_CODEX_TRAFFIC_PROFILE_INVALID");
            }
            // Consumes the end marker plus at most one following line break, CRLF or LF, so the
            // text after the block joins directly onto what came before it.
            int segmentEnd = end + endMarker.length();
            if (segmentEnd < text.length() && text.charAt(segmentEnd) == '\r') segmentEnd++;
            if (segmentEnd < text.length() && text.charAt(segmentEnd) == '\n') segmentEnd++;
            String prefix = text.substring(0, begin);
            // Collapses trailing blank lines before the block to a single newline, e.g. "a\n\n"
            // before the block leaves "a\n". Appending adds back exactly one blank line, so
            // switching modes back and forth does not grow the file.
            while (prefix.endsWith("\n\n")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            updated = prefix + text.substring(segmentEnd);
        } else if (text.contains("[model_providers.alvilia.query_params]")) {
            throw new IOException("WISHWARE_CODEX_TRAFFIC_PROFILE_CONFLICT");
        } else {
            updated = text;
        }
        if (isTestTraffic(appContext.getApplicationContext().getFilesDir())) {
            // Ensures the block starts on its own line, preceded by exactly one blank line.
            if (!updated.endsWith("\n")) updated = updated + "\n";
            updated = updated + "\n" + beginMarker + "\n"
                    + "[model_providers.alvilia.query_params]\n"
                    + "test = \"true\"\n"
                    + endMarker + "\n";
        }
        // Skipping an unchanged write leaves the file's mode and timestamp alone;
        // writeBytesDurably would otherwise set the mode to 0600.
        if (!updated.equals(text)) {
            writeBytesDurably(file, updated.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ── Tokenwatch ──────────────────────────────────────────────────────────
    private static final int TOKENWATCH_USAGE_RECENT_LIMIT = 4096;
    /**
     * Usage logs larger than 64 MiB are refused before reading rather than partly read.
     */
    private static final int TOKENWATCH_USAGE_LOG_CAP_BYTES = 64 * 1024 * 1024;
    /**
     * Raw provider request files above this size (68 KiB) are left out of the cache view without a
     * warning.
     */
    private static final long TOKENWATCH_RAW_REQUEST_CAP_BYTES = 69632L;
    /**
     * Number of newest provider calls per agent copied into cacheview_records.
     */
    private static final int TOKENWATCH_RECENT_CACHE_CAP = 10;
    /**
     * Once this many agents are listed, any further distinct agent step aborts the projection with
     * an error instead of a warning.
     */
    private static final int TOKENWATCH_AGENT_CAP = 64;
    /**
     * Maximum number of run directories scanned; with more present, cache inspection is skipped
     * entirely.
     */
    private static final int TOKENWATCH_RUN_CAP = 4096;
    /**
     * addTokenwatchWarning adds plain warnings up to this count and then one omission notice, and
     * the front-inserted notes remove an entry to stay within 33, so the list holds at most 33
     * entries.
     */
    private static final int TOKENWATCH_WARNING_CAP = 32;

    /**
     * Resolves the active floop, lists its llm agents, reads the current usage log segment, then
     * attaches each agent's newest provider calls. Problems that leave the data usable become
     * entries in warnings; an invalid root, oversized inputs, path escapes and an output over 8
     * MiB throw. The result is compact UTF-8 JSON ending in a newline.
     */
    public static byte[] buildTokenwatchProjection(File fclawHome) throws IOException {
        // Every later path is checked against this canonical root by resolveInsideCanonical, whose
        // prefix test only works when the root itself is canonical.
        File filesDir = fclawHome.getCanonicalFile();
        if (!filesDir.isDirectory()) throw new IOException("TOKENWATCH_ROOT_INVALID");
        final ArrayList<String> warnings = new ArrayList<>();
        final ValuePair floop = activeFloop(filesDir, warnings);
        final String floopId = (String) floop.first;
        final ArrayList<Map<String, String>> agents = enumerateAgents(filesDir, floopId, warnings);
        final StampedList usageRecords = readUsage(filesDir, floopId, warnings);
        final LinkedHashMap<String, ArrayList<StampedMap>> byAgent =
                new LinkedHashMap<>();
        // Seeds one empty bucket per listed agent; correlateProviderCalls ignores calls whose
        // agent has no bucket, so only agents of the active floop collect calls.
        for (Map<String, String> agent : agents) {
            byAgent.put(asString(asObject(agent, "agent").get("id"), "agent.id"), new ArrayList<>());
        }
        correlateProviderCalls(filesDir, floopId, byAgent, warnings);

        final LinkedHashMap<String, List<Map<String, Object>>> cacheViewRecords =
                new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<StampedMap>> entry : byAgent.entrySet()) {
            final ArrayList<StampedMap> records = entry.getValue();
            // Sorts each bucket in descending order of the long key read by LongKeyExtractor(0),
            // then copies the record maps of at most the first TOKENWATCH_RECENT_CACHE_CAP
            // entries.
            records.sort(Comparator.comparingLong(new LongKeyExtractor(0)).reversed());
            final ArrayList<Map<String, Object>> recentRecords = new ArrayList<>();
            for (int i = 0; i < records.size() && i < TOKENWATCH_RECENT_CACHE_CAP; i++) {
                recentRecords.add(records.get(i).value);
            }
            cacheViewRecords.put(entry.getKey(), recentRecords);
        }

        // The scope tells readers what the projection covers: the current llm_usage.jsonl segment
        // without rotated history, plus the counts that show whether usage_records was trimmed.
        final LinkedHashMap<String, Object> scope = new LinkedHashMap<>();
        scope.put("kind", "current_log_segment");
        scope.put("path", "workspace/logs/llm_usage.jsonl");
        scope.put("floop", floopId);
        scope.put("floop_source", (String) floop.second);
        scope.put("rotated_history_included", false);
        scope.put("recent_cache_calls_per_agent", (long) TOKENWATCH_RECENT_CACHE_CAP);
        scope.put("usage_records_total", usageRecords.total);
        scope.put("usage_records_included", (long) usageRecords.values.size());
        // True when readUsage counted more matching records than it kept, e.g. a total of 5000
        // with 4096 kept.
        scope.put("usage_records_truncated", usageRecords.total > usageRecords.values.size());

        final LinkedHashMap<String, Object> projection = new LinkedHashMap<>();
        projection.put("schema_version", 1L);
        // generated_at records the build time as an ISO-8601 instant in UTC.
        projection.put("generated_at", Instant.now().toString());
        projection.put("scope", scope);
        projection.put("agents", agents);
        projection.put("usage_records", usageRecords.values);
        projection.put("cacheview_records", cacheViewRecords);
        projection.put("warnings", warnings);

        final StringBuilder output = new StringBuilder(4096);
        // writeJson accepts only String, Long, Boolean, null, Map and List values, which is why
        // every count above is stored as a long rather than an int.
        writeJson(projection, output, 0);
        output.append('\n');
        byte[] bytes = output.toString().getBytes(StandardCharsets.UTF_8);
        // The 8 MiB cap applies to the encoded UTF-8 bytes, not to the character count of the
        // builder.
        if (bytes.length > 8388608) {
            throw new IOException("TOKENWATCH_PROJECTION_TOO_LARGE");
        }
        return bytes;
    }

    // Prefers the floop of a live gateway, falling back to the configured default.
    private static ValuePair activeFloop(File home, ArrayList<String> warnings) throws IOException {
        File loopFile = resolveInsideCanonical(home, ".fclaw/run/gateway.loop");
        File pidFile = resolveInsideCanonical(home, ".fclaw/run/gateway.pid");
        // The gateway floop is used only if both run files exist, the id passes isSafeFloopId, the
        // pid is 1 to 10 digits without a leading zero and /proc/<pid> exists; a pid file left by
        // a dead gateway therefore falls through to the configured default.
        if (loopFile.isFile() && pidFile.isFile()) {
            String id = readBoundedText(128, loopFile).trim();
            String pid = readBoundedText(32, pidFile).trim();
            if (isSafeFloopId(id) && pid.matches("[1-9][0-9]{0,9}")
                    && new File("/proc", pid).isDirectory()) {
                return new ValuePair(id, "gateway");
            }
        }
        // A missing or unparsable floofclaw_config.json is fatal here, whereas a missing or
        // invalid default_floop only adds a warning and yields an empty floop id with source
        // "unavailable".
        Object configuredFloop = readJsonMapOrFail(resolveInsideCanonical(home, "config/floofclaw_config.json"),
                "TOKENWATCH_CONFIG_INVALID").get("default_floop");
        String defaultFloop = configuredFloop instanceof String ? (String) configuredFloop : "";
        if (!isSafeFloopId(defaultFloop)) {
            addTokenwatchWarning(warnings, "No live gateway floop or default_floop is available.");
            return new ValuePair("", "unavailable");
        }
        return new ValuePair(defaultFloop, "config_default");
    }

    /**
     * Lists the distinct llm agents named by agent steps of floops/<floop>/loop.json, in step
     * order, each with its model profile ref and the provider and model of that profile. An empty
     * floop, an unreadable loop or missing steps give an empty list; unreadable model profiles
     * leave provider and model empty.
     */
    private static ArrayList<Map<String, String>> enumerateAgents(File home, String floop,
            ArrayList<String> warnings) throws IOException {
        final ArrayList<Map<String, String>> result = new ArrayList<>();
        if (floop.isEmpty()) return result;
        final Map<String, Object> loop;
        try {
            loop = readJsonMapOrFail(resolveInsideCanonical(home, "floops/" + floop + "/loop.json"),
                    "TOKENWATCH_FLOOP_INVALID");
        } catch (IOException ex) {
            addTokenwatchWarning(warnings, "Could not read floops/" + floop + "/loop.json.");
            return result;
        }
        final LinkedHashMap<String, Map<String, Object>> profiles = new LinkedHashMap<>();
        try {
            final Map<String, Object> profileConfig = readJsonMapOrFail(
                    resolveInsideCanonical(home, "config/model_profiles.json"),
                    "TOKENWATCH_PROFILES_INVALID");
            final Object configuredProfiles = profileConfig.get("profiles");
            if (configuredProfiles instanceof List) {
                for (Object item : asList(configuredProfiles, "profiles")) {
                    if (!(item instanceof Map)) continue;
                    Map<String, Object> profile = asObject(item, "profile");
                    Object id = profile.get("id");
                    // Only ids passing isSafeFloopId are indexed, and a later entry with the same
                    // id replaces the earlier one.
                    if (id instanceof String && isSafeFloopId((String) id)) profiles.put((String) id, profile);
                }
            }
        } catch (IOException ex) {
            addTokenwatchWarning(warnings, "Model profiles are unavailable.");
        }
        final Object stepsValue = loop.get("steps");
        if (!(stepsValue instanceof List)) {
            addTokenwatchWarning(warnings, "The active floop has no readable steps.");
            return result;
        }
        final Set<String> seen = new LinkedHashSet<>();
        for (Object item : asList(stepsValue, "steps")) {
            if (!(item instanceof Map)) continue;
            final Map<String, Object> step = asObject(item, "step");
            // Steps that are not agent steps with a string agent name are skipped; the id check
            // below also keeps names like ".." or ones containing "/" out of the agent.json path.
            if (!"agent".equals(step.get("type")) || !(step.get("agent") instanceof String)) continue;
            String id = (String) step.get("agent");
            if (!isSafeFloopId(id) || !seen.add(id)) continue;
            // The cap is tested before agent.json is read, so once 64 agents are listed any
            // further distinct agent aborts the whole projection, whether or not it would have
            // been an llm agent.
            if (result.size() >= TOKENWATCH_AGENT_CAP) throw new IOException("TOKENWATCH_AGENT_LIMIT_EXCEEDED");
            final Map<String, Object> agent;
            try {
                agent = readJsonMapOrFail(resolveInsideCanonical(home, "floops/" + floop + "/agents/" + id + "/agent.json"),
                        "TOKENWATCH_AGENT_INVALID");
            } catch (IOException ex) {
                addTokenwatchWarning(warnings, "Skipped unreadable agent " + id + ".");
                continue;
            }
            // Agents with any other executor are left out silently, without a warning.
            if (!"llm".equals(agent.get("executor"))) continue;
            final Object modelValue = agent.get("model");
            // A missing or non-object model, or a ref with no matching profile, gives an empty ref
            // or a null profile; getStringValue turns a null profile into empty provider and model
            // strings.
            final Object refValue = modelValue instanceof Map ? asObject(modelValue, "model").get("ref") : null;
            final String ref = refValue instanceof String ? (String) refValue : "";
            final Map<String, Object> profile = profiles.get(ref);
            final LinkedHashMap<String, String> entry = new LinkedHashMap<>();
            entry.put("id", id);
            entry.put("profile", ref);
            entry.put("provider", getStringValue(profile, "provider"));
            entry.put("model", getStringValue(profile, "model"));
            result.add(entry);
        }
        return result;
    }

    // Keeps the most recent valid usage records of the floop while counting all of them.
    private static StampedList readUsage(File home, String floop, ArrayList<String> warnings) throws IOException {
        // Used as a ring of at most TOKENWATCH_USAGE_RECENT_LIMIT (4096) records: when full, the
        // oldest is dropped before the new one is appended, so it ends holding the last matching
        // records in file order.
        final ArrayDeque<Map<String, Object>> recent = new ArrayDeque<>(TOKENWATCH_USAGE_RECENT_LIMIT);
        long total = 0;
        final File file = resolveInsideCanonical(home, "workspace/logs/llm_usage.jsonl");
        if (file.isFile()) {
            // The size check uses the length at this moment; a log already over the cap fails the
            // whole projection.
            if (file.length() > TOKENWATCH_USAGE_LOG_CAP_BYTES) {
                throw new IOException("TOKENWATCH_USAGE_LOG_TOO_LARGE");
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                int lineNo = 0;
                // lineNo counts every line read, including skipped ones, so warnings name the
                // actual line of the file.
                while ((line = reader.readLine()) != null) {
                    lineNo++;
                    final Map<String, Object> record;
                    try {
                        // A line that is not a JSON object is skipped with a warning; once the
                        // warning cap is reached, further warnings are dropped by
                        // addTokenwatchWarning.
                        record = asObject(parseJson(line), "usage record");
                    } catch (IOException ex) {
                        addTokenwatchWarning(warnings, "Skipped malformed llm_usage.jsonl line " + lineNo + ".");
                        continue;
                    }
                    // Records of other floops and records failing isValidUsageRecord are neither
                    // counted nor kept, so total covers only matching valid records.
                    if (floop.equals(record.get("floop")) && isValidUsageRecord(record)) {
                        total++;
                        if (recent.size() >= TOKENWATCH_USAGE_RECENT_LIMIT) recent.removeFirst();
                        recent.addLast(record);
                    }
                }
            }
        }
        final ArrayList<Map<String, Object>> result = new ArrayList<>(recent);
        if (total > result.size()) {
            // The truncation note goes first so the cap never hides it; if the list passes 33
            // entries the one before the last is removed, keeping the trailing omission notice.
            // With 5000 matching records the note reads "Showing last 4,096 of total 5,000 usage
            // records."
            warnings.add(0, String.format(Locale.US,
                    "Showing last %,d of total %,d usage records.", result.size(), total));
            if (warnings.size() > TOKENWATCH_WARNING_CAP + 1) {
                warnings.remove(warnings.size() - 2);
            }
        }
        return new StampedList(result, total);
    }

    /**
     * A record is valid when the seven identity fields are non-empty strings, the nine counters
     * are non-negative Long values, call_seq is at least 1, and provider_cached_input_tokens is
     * absent or a non-negative Long. A value of any other type, such as a number parsed into a
     * different class, fails the check.
     */
    public static boolean isValidUsageRecord(Map<String, Object> record) {
        final String[] stringFields = {"ts", "floop", "run_id", "agent", "profile", "provider", "model"};
        final String[] longFields = {"call_seq", "input_chars", "input_media_count", "input_media_bytes",
                "output_chars", "input_tokens", "output_tokens", "total_tokens", "duration_ms"};
        for (String field : stringFields) {
            if (!(record.get(field) instanceof String) || ((String) record.get(field)).isEmpty()) return false;
        }
        for (String field : longFields) {
            if (!(record.get(field) instanceof Long) || ((Long) record.get(field)) < 0) return false;
        }
        // The loop above already proved call_seq is a Long, so this cast cannot fail.
        if (((Long) record.get("call_seq")) < 1) return false;
        final Object cached = record.get("provider_cached_input_tokens");
        return cached == null || (cached instanceof Long && ((Long) cached) >= 0);
    }

    // Collects the raw provider requests of each agent from the run directories.
    private static void correlateProviderCalls(File home, String floop,
            LinkedHashMap<String, ArrayList<StampedMap>> byAgent,
            ArrayList<String> warnings) throws IOException {
        // A missing workspace/runs directory simply means no cache records; only directories whose
        // names parseRunIndex accepts are candidates.
        final File runs = resolveInsideCanonical(home, "workspace/runs");
        if (!runs.isDirectory()) return;
        final ArrayList<File> candidates = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(runs.toPath())) {
            for (Path path : stream) {
                if (Files.isDirectory(path) && parseRunIndex(path.getFileName().toString()) >= 0) {
                    if (candidates.size() >= TOKENWATCH_RUN_CAP) {
                        // More run directories than the cap leads to no cache records at all
                        // rather than an arbitrary subset; the note is inserted first and trimmed
                        // to the cap the same way as readUsage's truncation note.
                        candidates.clear();
                        warnings.add(0, "Cache inspection omitted because more than 4,096 run directories are present.");
                        if (warnings.size() > TOKENWATCH_WARNING_CAP + 1) {
                            warnings.remove(warnings.size() - 2);
                        }
                        return;
                    }
                    candidates.add(path.toFile());
                }
            }
        }
        for (File runDir : candidates) {
            final long runIndex = parseRunIndex(runDir.getName());
            // Resolving through resolveInsideCanonical makes a provider_calls path that resolves
            // outside the home throw, which aborts the whole projection.
            final File callsDir = resolveInsideCanonical(home,
                    "workspace/runs/" + runDir.getName() + "/provider_calls");
            final File[] files = callsDir.listFiles(new RuntimeFileFilter(1));
            // A missing or unlistable provider_calls directory yields null and is skipped; a
            // directory with more than 998 accepted files is skipped whole rather than partly
            // read.
            if (files == null || files.length > 998) continue;
            for (File callFile : files) {
                final Map<String, Object> call;
                try {
                    call = readJsonMapOrFail(callFile, "TOKENWATCH_CALL_METADATA_INVALID");
                } catch (IOException ex) {
                    addTokenwatchWarning(warnings, "Skipped malformed " + runDir.getName()
                            + "/" + callFile.getName() + ".");
                    continue;
                }
                final String agentId = getStringValue(call, "agent");
                if (!floop.equals(call.get("floop")) || !byAgent.containsKey(agentId)) continue;
                final Object mediaCount = call.get("input_media_count");
                // Only calls with an input_media_count of exactly zero are kept; a missing or
                // non-Long count also excludes the call.
                if (!(mediaCount instanceof Long) || ((Long) mediaCount) != 0) continue;
                // The first three characters of the metadata file name are parsed as the call
                // sequence and reused to find the raw request, e.g. a name starting "007" gives
                // seq 7 and pairs with 007_raw_request.json.
                final String stem = callFile.getName().substring(0, 3);
                final int seq = Integer.parseInt(stem);
                final File rawFile = resolveInsideCanonical(home,
                        "workspace/runs/" + runDir.getName() + "/provider_calls/" + stem + "_raw_request.json");
                // A missing raw request or one above the cap drops the call silently; otherwise
                // the whole raw file is loaded into memory.
                if (!rawFile.isFile() || rawFile.length() > TOKENWATCH_RAW_REQUEST_CAP_BYTES) continue;
                final byte[] rawBytes = Files.readAllBytes(rawFile.toPath());
                final long inputTokens;
                try {
                    Object value = call.get("input_tokens");
                    // Throwing inside the try routes a missing or negative input_tokens into the
                    // warning-and-skip path below.
                    if (!(value instanceof Long) || ((Long) value) < 0) throw new IOException("TOKENWATCH_CALL_METADATA_INVALID");
                    inputTokens = (Long) value;
                } catch (IOException ex) {
                    addTokenwatchWarning(warnings, "Skipped incomplete " + runDir.getName() + "/" + callFile.getName() + ".");
                    continue;
                }
                final String profile = getStringValue(call, "profile");
                final String provider = getStringValue(call, "provider");
                final String model = getStringValue(call, "model");
                final String url = getStringValue(call, "url");
                // A call lacking any of these four strings is dropped without a warning.
                if (profile.isEmpty() || provider.isEmpty() || model.isEmpty() || url.isEmpty()) continue;
                final LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
                entry.put("run_id", runDir.getName());
                entry.put("call_seq", (long) seq);
                entry.put("profile", profile);
                entry.put("provider", provider);
                entry.put("model", model);
                entry.put("url", url);
                entry.put("bytes", (long) rawBytes.length);
                entry.put("input_tokens", inputTokens);
                final Object cached = call.get("provider_cached_input_tokens");
                // A cached token count that is present but negative or non-Long drops the call; a
                // null value is kept and serialized as JSON null.
                if (cached != null && !(cached instanceof Long && (Long) cached >= 0)) continue;
                entry.put("provider_cached_input_tokens", cached);
                entry.put("raw_request", new String(rawBytes, StandardCharsets.UTF_8));
                // The stamp orders calls by run index first and sequence second: run 12 call 7
                // gives 12007 and run 11 call 998 gives 11998, so the later run counts as newer. A
                // three-digit seq stays below 1000 and cannot spill into the run part.
                byAgent.get(agentId).add(new StampedMap(runIndex * 1000L + seq, entry));
            }
        }
    }

    /**
     * Returns the leading run number of names like "run_12" or "run_12_abc", both 12, or -1 when
     * the name does not start with "run_" followed by a digit or when the digits overflow a long.
     */
    public static long parseRunIndex(String name) {
        if (!name.matches("run_[0-9]+.*")) return -1;
        int end = 4;
        while (end < name.length() && Character.isDigit(name.charAt(end))) end++;
        try { return Long.parseLong(name.substring(4, end)); } catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Reads a regular, non-symlink file of at most cap bytes as UTF-8; the length is checked
     * before reading and the byte count again afterwards, so a file that grows in between still
     * fails.
     */
    public static String readBoundedText(int cap, File file) throws IOException {
        if (!file.isFile() || Files.isSymbolicLink(file.toPath()) || file.length() < 0 || file.length() > cap) {
            throw new IOException("TOKENWATCH_INPUT_INVALID");
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length > cap) throw new IOException("TOKENWATCH_INPUT_TOO_LARGE");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Appends warnings until the cap, then adds a single omission notice; any warning after that
     * is dropped.
     */
    public static void addTokenwatchWarning(ArrayList<String> warnings, String warning) {
        if (warnings.size() < TOKENWATCH_WARNING_CAP) warnings.add(warning);
        else if (warnings.size() == TOKENWATCH_WARNING_CAP) {
            warnings.add("Additional Tokenwatch warnings were omitted.");
        }
    }

    /**
     * Reads at most 256 KiB and requires a JSON object; size, parse and type failures are all
     * rethrown under the caller's code with the original exception as cause.
     */
    public static Map<String, Object> readJsonMapOrFail(File file, String code) throws IOException {
        try {
            return asObject(parseJson(readBoundedText(262144, file)), file.getName());
        } catch (IOException ex) {
            throw new IOException(code, ex);
        }
    }

    /**
     * Canonicalizes root/relative, which resolves ".." and symlinks, and requires the result to
     * lie strictly below root. The root must already be canonical, and the root itself is rejected
     * because the prefix ends in a separator.
     */
    public static File resolveInsideCanonical(File root, String relative) throws IOException {
        final File candidate = new File(root, relative).getCanonicalFile();
        final String prefix = root.getPath() + File.separator;
        if (!candidate.getPath().startsWith(prefix)) throw new IOException("TOKENWATCH_PATH_INVALID");
        return candidate;
    }

    /**
     * Returns the value only when it is a String; a missing key or any other type gives "".
     */
    public static String getStringOrEmpty(Map<String, Object> map, String key) {
        final Object value = map.get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Like getStringOrEmpty but also accepts a null map, as returned by profiles.get for an
     * unknown ref.
     */
    public static String getStringValue(Map<String, Object> map, String key) {
        return map == null || !(map.get(key) instanceof String) ? "" : (String) map.get(key);
    }

    /**
     * Accepts 1 to 96 characters: a letter or digit first, then letters, digits, underscore, dot
     * or hyphen. Having no slash, an accepted id can be used as a single path segment.
     */
    public static boolean isSafeFloopId(String value) {
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,95}");
    }

    /**
     * These converters check the runtime type that parseJson produced and throw an IOException
     * naming the field, so malformed input surfaces as an ordinary read error rather than a
     * ClassCastException later.
     */
    public static long asLong(Object value, String name) throws IOException {
        if (!(value instanceof Long)) throw new IOException(name + " must be an integer");
        return (Long) value;
    }

    public static String asString(Object value, String name) throws IOException {
        if (!(value instanceof String)) throw new IOException(name + " must be a string");
        return (String) value;
    }

    public static boolean asBoolean(Object value, String name) throws IOException {
        if (!(value instanceof Boolean)) throw new IOException(name + " must be a boolean");
        return (Boolean) value;
    }

    /**
     * Only the Map type is checked, not the types of its keys or values; the cast is unchecked.
     */
    public static Map<String, Object> asObject(Object value, String name) throws IOException {
        if (!(value instanceof Map)) throw new IOException(name + " must be an object");
        return (Map<String, Object>) value;
    }

    public static List<Object> asList(Object value, String name) throws IOException {
        if (!(value instanceof List)) throw new IOException(name + " must be an array");
        return (List<Object>) value;
    }

    /**
     * Parses exactly one JSON value and fails on anything after it apart from whitespace, so input
     * such as "{} x" is rejected.
     */
    public static Serializable parseJson(String text) throws IOException {
        JsonParser parser = new JsonParser(text, 2);
        Serializable value = parser.readValue(0);
        parser.skipWhitespace();
        if (!parser.atEnd()) throw parser.error("trailing JSON data");
        return value;
    }

    /**
     * Writes compact JSON with no whitespace, keeping each map's iteration order, which for the
     * LinkedHashMaps built here is insertion order. Values nested deeper than 24 levels throw, and
     * types such as Integer or Double are rejected rather than written in some other form.
     */
    public static void writeJson(Object value, StringBuilder output, int depth) throws IOException {
        if (depth > 24) throw new IOException("JSON nesting limit exceeded");
        if (value == null) { output.append("null"); return; }
        if (value instanceof String) { writeJsonString((String) value, output); return; }
        if (value instanceof Long) { output.append(value); return; }
        if (value instanceof Boolean) { output.append(value); return; }
        if (value instanceof Map) {
            output.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Object keys must be strings in JSON, so any other key type aborts the output.
                if (!(entry.getKey() instanceof String)) throw new IOException("JSON object key must be a string");
                if (!first) output.append(',');
                writeJsonString((String) entry.getKey(), output);
                output.append(':');
                writeJson(entry.getValue(), output, depth + 1);
                first = false;
            }
            output.append('}');
            return;
        }
        if (value instanceof List) {
            output.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) output.append(',');
                writeJson(item, output, depth + 1);
                first = false;
            }
            output.append(']');
            return;
        }
        throw new IOException("JSON value has unsupported type");
    }

    public static void writeJsonString(String value, StringBuilder output) {
        output.append('"');
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            switch (current) {
                case '"': output.append("\\\""); break;
                case '\\': output.append("\\\\"); break;
                case '\b': output.append("\\b"); break;
                case '\f': output.append("\\f"); break;
                case '\n': output.append("\\n"); break;
                case '\r': output.append("\\r"); break;
                case '\t': output.append("\\t"); break;
                default:
                    if (current < 0x20) {
                        output.append(String.format(Locale.US, "\\u%04x", (int) current));
                    } else {
                        output.append(current);
                    }
            }
        }
        output.append('"');
    }

    /**
     * Lists the four payloads a deployment replaces: three directory trees inside the runtime home
     * and the fclaw binary in its bin directory, each paired with .candidate and .previous
     * siblings. These names must match the set deleteOwnedPath accepts. The list order is the
     * promotion order, and commit and rollback walk it backwards.
     */
    public static ArrayList buildOwnershipEntries(File fclawHome, File fclaw) {
        final ArrayList<StagedPayload> payloads = new ArrayList<>();
        payloads.add(payloadEntry(fclawHome, "actions", "wishware/runtime/seed/actions"));
        payloads.add(payloadEntry(fclawHome, "floops", "wishware/runtime/seed/floops"));
        payloads.add(payloadEntry(fclawHome, "app", "wishware/runtime/app"));
        final File binDir = fclaw.getParentFile();
        payloads.add(new StagedPayload(fclaw,
                new File(binDir, ".wishware-fclaw.candidate"),
                new File(binDir, ".wishware-fclaw.previous"),
                "wishware/runtime/fclaw", false));
        return payloads;
    }

    /**
     * Builds a directory payload for a root name and its asset path; a name outside
     * ReservedNames.RESERVED_ROOTS throws IllegalStateException before any payload is built.
     */
    public static StagedPayload payloadEntry(File fclawHome, String name, String assetPath) {
        if (!ReservedNames.RESERVED_ROOTS.contains(name)) {
            throw new IllegalStateException("FLOOFCLAW_OWNERSHIP_MANIFEST_INVALID");
        }
        return new StagedPayload(new File(fclawHome, name),
                new File(fclawHome, ".wishware-" + name + ".candidate"),
                new File(fclawHome, ".wishware-" + name + ".previous"), assetPath, true);
    }

    /**
     * A staged tree must be a real directory with at least one entry, so an asset path that copied
     * to a single file or to nothing is rejected before anything is swapped in.
     */
    public static void requireNonEmptyStagedTree(File directory) throws IOException {
        if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("FLOOFCLAW_STAGED_TREE_INVALID");
        }
        final File[] children = directory.listFiles();
        if (children == null || children.length == 0) {
            throw new IOException("FLOOFCLAW_STAGED_TREE_EMPTY");
        }
    }

    /**
     * Creates config only when it does not exist, by copying the seed tree to a candidate and
     * renaming it into place, so config appears only as a complete tree. An existing config
     * directory is left untouched, and a non-directory at that path fails.
     */
    public static void seedConfigDirectory(AssetManager assets, File fclawHome) throws IOException {
        final File destination = new File(fclawHome, "config");
        if (destination.isDirectory()) return;
        if (Files.exists(destination.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("FLOOFCLAW_CONFIG_PATH_INVALID");
        }
        final File candidate = new File(fclawHome, ".wishware-config-seed.candidate");
        // Removes leftovers of an interrupted earlier seed before copying; the finally removes the
        // candidate again if the rename did not happen.
        deleteOwnedPath(fclawHome, candidate);
        try {
            copyAssetTree(assets, "wishware/runtime/seed/config", candidate);
            requireNonEmptyStagedTree(candidate);
            Files.move(candidate.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            deleteOwnedPath(fclawHome, candidate);
        }
    }

    /**
     * Copies each payload's asset to its candidate path, replacing any earlier candidate.
     * Directory payloads must be non-empty, and the binary must be a non-empty file made owner
     * read/write. Any failure removes all candidates and rethrows; live paths are not touched
     * here.
     */
    public static void stagePayloads(AssetManager assets, File fclawHome,
            ArrayList<StagedPayload> payloads) throws IOException {
        try {
            for (StagedPayload payload : payloads) {
                final File candidate = payload.candidate;
                final String assetPath = payload.assetPath;
                deleteOwnedPath(fclawHome, candidate);
                if (payload.directory) {
                    copyAssetTree(assets, assetPath, candidate);
                    requireNonEmptyStagedTree(candidate);
                } else {
                    copyAssetFile(assets, assetPath, candidate);
                    if (!candidate.isFile() || candidate.length() <= 0
                            || !candidate.setReadable(true, true)
                            || !candidate.setWritable(true, true)) {
                        throw new IOException("FLOOFCLAW_BINARY_STAGE_INVALID");
                    }
                }
            }
        } catch (Throwable error) {
            // Catching Throwable makes even errors trigger candidate removal; the rethrow compiles
            // because Java's precise rethrow knows the try block throws only IOException or
            // unchecked types.
            cleanupPayloadCandidates(fclawHome, payloads, false);
            throw error;
        }
    }


    // Restores the previous generation when the recorded identity is stale or a
    // commit was interrupted (previous and candidate entries both present).
    public static void commitStagedPayloads(File fclawHome,
            ArrayList<StagedPayload> payloads, boolean identityCurrent) throws IOException {
        // The presence scan covers all payloads first, so a previous entry left by one payload
        // together with a candidate left by another still counts as an interrupted commit.
        boolean previousPresent = false;
        boolean candidatePresent = false;
        for (StagedPayload payload : payloads) {
            previousPresent |= Files.exists(payload.previous.toPath(), LinkOption.NOFOLLOW_LINKS);
            candidatePresent |= Files.exists(payload.candidate.toPath(), LinkOption.NOFOLLOW_LINKS);
        }
        final boolean interruptedCommitPresent = previousPresent && candidatePresent;

        for (int i = payloads.size() - 1; i >= 0; i--) {
            final StagedPayload payload = payloads.get(i);
            final File live = payload.live;
            final File previous = payload.previous;
            final boolean previousExists = Files.exists(previous.toPath(), LinkOption.NOFOLLOW_LINKS);
            // Walks payloads in reverse. With a stale identity or an interrupted commit, the
            // previous generation replaces live; otherwise a leftover previous copy is just
            // deleted. Either way the candidate is removed, so none remains after this call.
            if (previousExists && (!identityCurrent || interruptedCommitPresent)) {
                deleteOwnedPath(fclawHome, live);
                Files.move(previous.toPath(),
                        live.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } else if (previousExists) {
                deleteOwnedPath(fclawHome, previous);
            }
            deleteOwnedPath(fclawHome, payload.candidate);
        }
    }

    /**
     * For each payload in order it drops any old previous, moves live aside to previous, renames
     * the candidate to live and marks the payload committed, which tells rollbackPayloads that
     * live holds new content. A symlink at live is refused; if a step fails, earlier payloads stay
     * promoted and later ones untouched.
     */
    public static void promoteStagedPayloads(File fclawHome,
            ArrayList<StagedPayload> payloads) throws IOException {
        for (StagedPayload payload : payloads) {
            final File candidate = payload.candidate;
            final File live = payload.live;
            final File previous = payload.previous;
            deleteOwnedPath(fclawHome, previous);
            if (Files.isSymbolicLink(live.toPath())) {
                throw new IOException("FLOOFCLAW_LIVE_SYMLINK_FORBIDDEN: " + live.getName());
            }
            if (Files.exists(live.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                Files.move(live.toPath(), payload.previous.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
            }
            Files.move(candidate.toPath(),
                    live.toPath(), StandardCopyOption.ATOMIC_MOVE);
            payload.committed = true;
        }
    }

    /**
     * Walks payloads in reverse: a committed payload loses its new live copy, and any previous
     * copy is renamed back to live. Because only the existence of previous is tested, a payload
     * that failed between its two renames is restored too. Each failure is collected as suppressed
     * and the remaining payloads are still processed.
     */
    public static void rollbackPayloads(File fclawHome,
            ArrayList<StagedPayload> payloads) throws IOException {
        IOException rollbackError = null;
        for (int i = payloads.size() - 1; i >= 0; i--) {
            try {
                final StagedPayload payload = payloads.get(i);
                final boolean committed = payload.committed;
                final File previous = payload.previous;
                final File live = payload.live;
                if (committed) deleteOwnedPath(fclawHome, live);
                if (Files.exists(previous.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(previous.toPath(), live.toPath(),
                            StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (IOException error) {
                if (rollbackError == null) {
                    rollbackError = new IOException("FLOOFCLAW_PAYLOAD_ROLLBACK_FAILED");
                }
                rollbackError.addSuppressed(error);
            }
        }
        if (rollbackError != null) {
            throw rollbackError;
        }
    }

    /**
     * Removes every candidate, and every previous copy when includePrevious is set, continuing
     * past individual failures and throwing one combined error at the end.
     */
    public static void cleanupPayloadCandidates(File fclawHome,
            ArrayList<StagedPayload> payloads, boolean includePrevious) throws IOException {
        IOException cleanupError = null;
        for (StagedPayload payload : payloads) {
            try {
                deleteOwnedPath(fclawHome, payload.candidate);
                if (includePrevious) {
                    deleteOwnedPath(fclawHome, payload.previous);
                }
            } catch (IOException error) {
                if (cleanupError == null) {
                    cleanupError = new IOException("FLOOFCLAW_PAYLOAD_CLEANUP_FAILED");
                }
                cleanupError.addSuppressed(error);
            }
        }
        if (cleanupError != null) {
            throw cleanupError;
        }
    }

    // Deletes only paths that belong to the deployment's ownership set.
    public static void deleteOwnedPath(File fclawHome, File path) throws IOException {
        // A missing path is not an error, which lets callers delete unconditionally.
        if (!Files.exists(path.toPath(), LinkOption.NOFOLLOW_LINKS)) return;
        // Paths are compared in absolute, normalized form without resolving symlinks;
        // deleteRecursively then removes a symlink itself rather than what it points to.
        final Path normalizedPath = path.getAbsoluteFile().toPath().normalize();
        final HashSet<Path> ownedPaths = new HashSet<>();
        final String[] names = {"actions", "floops", "app"};
        for (String name : names) {
            ownedPaths.add(new File(fclawHome, name).getAbsoluteFile().toPath().normalize());
            ownedPaths.add(new File(fclawHome, ".wishware-" + name + ".candidate")
                    .getAbsoluteFile().toPath().normalize());
            ownedPaths.add(new File(fclawHome, ".wishware-" + name + ".previous")
                    .getAbsoluteFile().toPath().normalize());
        }
        ownedPaths.add(new File(fclawHome, ".wishware-config-seed.candidate")
                .getAbsoluteFile().toPath().normalize());
        // The bin directory is taken as a sibling of the runtime home, matching fclawBinary
        // (home/bin/fclaw) next to fclawHome (home/floofclaw).
        final File bin = new File(fclawHome.getParentFile(), "bin");
        ownedPaths.add(new File(bin, "fclaw").getAbsoluteFile().toPath().normalize());
        ownedPaths.add(new File(bin, ".wishware-fclaw.candidate").getAbsoluteFile().toPath().normalize());
        ownedPaths.add(new File(bin, ".wishware-fclaw.previous").getAbsoluteFile().toPath().normalize());
        if (!ownedPaths.contains(normalizedPath)) {
            throw new IOException("FLOOFCLAW_DELETE_OUTSIDE_OWNERSHIP: " + path);
        }
        deleteRecursively(path);
    }

    // Marks every file listed in the executables manifest as owner-executable.
    public static void verifyExecutables(Context context) throws IOException {
        final String manifest = readAssetText(context.getAssets(),
                "wishware/runtime/executables.txt");
        final File homeDir = new File(context.getFilesDir(), "home");
        final File canonicalHome = homeDir.getCanonicalFile();
        final String prefix = canonicalHome.getPath() + File.separator;
        final HashSet<String> seen = new HashSet<>();
        int verified = 0;
        // Each non-empty line must be a relative path of allowed characters with no leading or
        // trailing slash, no empty segment and no ".." segment, and may appear only once; a bad
        // line fails the whole call.
        for (String rawLine : manifest.split("\\n", -1)) {
            final String line = rawLine.trim();
            if (line.isEmpty()) continue;
            if (!line.matches("[A-Za-z0-9._/-]{1,512}")
                    || line.startsWith("/")
                    || line.endsWith("/") || line.contains("//")
                    || line.equals("..")
                    || line.startsWith("../") || line.endsWith("/..")
                    || line.contains("/../") || !seen.add(line)) {
                throw new IOException("FLOOFCLAW_EXECUTABLE_MANIFEST_INVALID: " + line);
            }
            // Canonicalizing follows symlinks, so an entry that links outside home or to something
            // other than a file is reported as missing.
            final File executable = new File(canonicalHome, line).getCanonicalFile();
            if (!executable.getPath().startsWith(prefix) || !executable.isFile()) {
                throw new IOException("FLOOFCLAW_EXECUTABLE_MISSING: " + line);
            }
            // The octal literal 0700 gives owner-only read, write and execute; a decimal 700 would
            // set different bits.
            chmodOrFail(executable, 0700, "FLOOFCLAW_EXECUTABLE_MODE_FAILED: " + line);
            verified++;
        }
        // A manifest with no entries fails instead of passing with nothing marked executable.
        if (verified == 0) {
            throw new IOException("FLOOFCLAW_EXECUTABLE_MANIFEST_EMPTY");
        }
    }

    /**
     * With the secret present the profile points at the wishware provider with a fixed model,
     * protocol and a 131072-token context size; without it the profile falls back to the mock
     * provider and loses protocol and context_size. prefer and effort are removed in both cases.
     */
    public static void applyProviderDefaults(JSONObject profile,
            boolean alviliaKeyPresent) throws JSONException {
        if (alviliaKeyPresent) {
            profile.put("provider", "wishware");
            profile.put("model", "wishware-floofclaw");
            profile.put("protocol", "openai_responses_json_actions");
            profile.put("context_size", 131072);
        } else {
            profile.put("provider", "mock");
            profile.put("model", "mock");
            profile.remove("protocol");
            profile.remove("context_size");
        }
        profile.remove("prefer");
        profile.remove("effort");
    }

    /**
     * Migrates the legacy secret first so hasAlviliaSecret sees it under its current name, then
     * makes each manager profile exist once with the defaults applied, updates llm_registry.json,
     * and finally rewrites model_profiles.json. The registry is written before the profiles, so a
     * failure between the two writes leaves only the registry updated.
     */
    public static synchronized void provisionModelProfiles(File fclawHome) throws IOException {
        final File file = new File(fclawHome, "config/model_profiles.json");
        migrateAlviliaSecrets(fclawHome);
        final boolean alviliaKeyPresent = hasAlviliaSecret(fclawHome);
        try {
            // Both files must exist and be 2 to 131072 bytes; a missing profiles array or a
            // non-object entry raises JSONException, reported below as
            // WISHWARE_MODEL_PROFILES_INVALID.
            JSONObject document = new JSONObject(readModelProfiles(file));
            JSONArray profiles = document.getJSONArray("profiles");
            for (String profileId : MANAGER_PROFILE_IDS) {
                JSONObject profile = findProfileById(profiles, profileId);
                if (profile == null) {
                    profile = new JSONObject();
                    profile.put("id", profileId);
                    profiles.put(profile);
                }
                applyProviderDefaults(profile, alviliaKeyPresent);
            }
            provisionLlmRegistry(fclawHome);

            // The document is pretty-printed with a two-space indent and a trailing newline, then
            // swapped in by rename so readers see the old or the new file.
            writeTextAtomically(file, document.toString(2) + "\n");
        } catch (JSONException error) {
            throw new IOException("WISHWARE_MODEL_PROFILES_INVALID", error);
        }
    }

    /**
     * Keeps exactly one provider with id wishware in llm_registry.json, creating it when absent,
     * sets its kind, URL and auth endpoint and strips auth_env, limits and the unsupported
     * markers. A second entry with that id throws rather than choosing one.
     */
    public static void provisionLlmRegistry(File fclawHome) throws IOException, JSONException {
        final File file = new File(fclawHome, "config/llm_registry.json");
        final JSONObject document = new JSONObject(readModelProfiles(file));
        final JSONArray providers = document.getJSONArray("providers");
        JSONObject provider = null;
        for (int index = 0; index < providers.length(); index++) {
            final JSONObject candidate = providers.getJSONObject(index);
            if (!"wishware".equals(candidate.optString("id"))) continue;
            if (provider != null) throw new IOException("WISHWARE_PROVIDER_DUPLICATE");
            provider = candidate;
        }
        if (provider == null) {
            provider = new JSONObject();
            providers.put(provider);
        }
        provider.put("id", "wishware");
        provider.put("kind", "openai_responses");
        // The files directory sits two levels above the runtime home (files/home/floofclaw) and is
        // needed to read the traffic mode; a home too close to the file system root fails.
        final File homeTree = fclawHome.getParentFile();
        final File filesDir = homeTree != null ? homeTree.getParentFile() : null;
        if (filesDir == null) throw new IOException("WISHWARE_TEST_RESPONSES_ROUTE_INVALID");
        // The URL carries test=true only while traffic mode is test, so a mode change reaches the
        // registry on the next provisioning call.
        provider.put("url", appendTestTrafficQuery(filesDir,
                "https://gateway.example/v1/responses"));
        provider.put("auth_endpoint", "openai_key");
        provider.remove("auth_env");
        provider.remove("limits");
        provider.remove("unsupported");
        provider.remove("unsupported_reason");
        writeTextAtomically(file, document.toString(2) + "\n");
    }

    // Moves the legacy secret to its current name, requiring equal contents when both exist.
    public static void migrateAlviliaSecrets(File fclawHome) throws IOException {
        final File source = new File(fclawHome, "secrets/endpoint:alvilia");
        if (!source.exists()) {
            return;
        }
        // The legacy file must be a real regular file of 8 to 4096 bytes before anything is moved.
        validateSecretFile(source);
        final File target = new File(fclawHome, "secrets/endpoint:openai_key");
        if (!target.exists()) {
            // With no current secret, the legacy file is renamed to the current name and the
            // migration ends.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return;
        }
        validateSecretFile(target);
        final byte[] sourceBytes = Files.readAllBytes(source.toPath());
        final byte[] targetBytes = Files.readAllBytes(target.toPath());
        try {
            // MessageDigest.isEqual compares in time that does not depend on where the bytes
            // differ, and both copies are zeroed whatever the outcome. Differing contents are a
            // conflict and neither file is changed.
            if (!MessageDigest.isEqual(sourceBytes, targetBytes)) {
                throw new IOException("WISHWARE_ALVILIA_SECRET_CONFLICT");
            }
        } finally {
            Arrays.fill(sourceBytes, (byte) 0);
            Arrays.fill(targetBytes, (byte) 0);
        }
        // Equal contents make the legacy file redundant, so it is removed.
        Files.delete(source.toPath());
    }

    /**
     * Returns false only when the file is absent; a present file must be regular, not a symlink
     * and 8 to 4096 bytes long, or the call throws instead of answering false.
     */
    public static boolean hasAlviliaSecret(File fclawHome) throws IOException {
        final File file = new File(fclawHome, "secrets/endpoint:openai_key");
        if (!file.exists()) {
            return false;
        }
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("WISHWARE_ALVILIA_SECRET_INVALID");
        }
        final long length = Files.size(file.toPath());
        if (length < 8 || length > 4096) {
            throw new IOException("WISHWARE_ALVILIA_SECRET_INVALID");
        }
        return true;
    }

    /**
     * Applies the same type and size rules as hasAlviliaSecret but to a file expected to exist; a
     * missing file fails the regular-file test.
     */
    public static void validateSecretFile(File file) throws IOException {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("WISHWARE_ALVILIA_SECRET_INVALID");
        }
        final long length = Files.size(file.toPath());
        if (length < 8 || length > 4096) {
            throw new IOException("WISHWARE_ALVILIA_SECRET_INVALID");
        }
    }

    /**
     * Used for both model_profiles.json and llm_registry.json; anything under 2 bytes, the size of
     * "{}", or above 128 KiB is rejected before parsing.
     */
    public static String readModelProfiles(File file) throws IOException {
        final byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length < 2 || bytes.length > 131072) {
            throw new IOException("WISHWARE_MODEL_PROFILES_SIZE_INVALID");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns the single entry whose id matches, or null when none does, and throws on a
     * duplicate; a non-object entry in the array raises JSONException.
     */
    public static JSONObject findProfileById(JSONArray profiles, String id)
            throws IOException, JSONException {
        JSONObject result = null;
        for (int index = 0; index < profiles.length(); index++) {
            final JSONObject entry = profiles.getJSONObject(index);
            if (!id.equals(entry.optString("id"))) continue;
            if (result != null) throw new IOException("WISHWARE_MODEL_PROFILE_DUPLICATE");
            result = entry;
        }
        return result;
    }

    /**
     * Writes the text to a fixed name.tmp sibling, creating the parent if needed, and renames it
     * over the target in one atomic step.
     */
    public static void writeTextAtomically(File target, String text) throws IOException {
        final File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("WISHWARE_MODEL_PROFILES_PARENT_INVALID");
        }
        final File temporary = new File(parent, target.getName() + ".tmp");
        Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Deletes the active overlay prompt if it exists; the home and prompt directory must be real
     * directories and the prompt must not be a symlink, otherwise the call fails without deleting
     * anything.
     */
    public static void removeFirstAppOverlay(File fclawHome) throws IOException {
        requireRealDirectory(fclawHome, "FIRST_APP_HOME_INVALID");
        final File promptDirectory = new File(fclawHome,
                "actions/core/manage_blackwall_codex");
        requireRealDirectory(promptDirectory, "FIRST_APP_PROMPT_DIRECTORY_INVALID");
        final File activePrompt = new File(promptDirectory,
                ".first-app-overlay-active.md");
        if (Files.isSymbolicLink(activePrompt.toPath())) {
            throw new IOException("FIRST_APP_ACTIVE_PROMPT_SYMLINK_INVALID");
        }
        Files.deleteIfExists(activePrompt.toPath());
    }

    /**
     * Tests without following links, so a symlink to a directory is rejected as well as a
     * non-directory.
     */
    public static void requireRealDirectory(File file, String errorCode)
            throws IOException {
        if (Files.isSymbolicLink(file.toPath())
                || !Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(errorCode);
        }
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x0f, 0xa0} gives "0fa0"; masking with 0xff stops
     * negative bytes from formatting as ffffffxx.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * The runtime home and the binary both live under files/home, which deleteOwnedPath relies on
     * when it looks for bin next to the home.
     */
    public static File fclawHome(Context context) {
        return new File(context.getFilesDir(), "home/floofclaw");
    }

    public static File fclawBinary(Context context) {
        return new File(context.getFilesDir(), "home/bin/fclaw");
    }

    /**
     * Compares SHA-256 digests of the bundled contract and the installed copy; a missing or
     * differing file fails with the refresh error code.
     */
    public static void verifyProfileAssetContract(Context context, byte[] contract) throws IOException {
        File file = new File(context.getFilesDir(), "home/.blackwall-profile-assets/profile-asset-contract.properties");
        if (!file.isFile() || !sha256Hex(contract).equals(sha256Hex(Files.readAllBytes(file.toPath())))) {
            throw new IOException("BLACKWALL_PROFILE_ASSET_CONTRACT_REFRESH_FAILED");
        }
    }

    /**
     * Renames with ATOMIC_MOVE, optionally replacing the target; a file system that cannot rename
     * atomically raises a coded error instead of falling back to copy and delete.
     */
    public static void moveAtomically(File source, File target, boolean replace) throws IOException {
        try {
            if (replace) {
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException error) {
            throw new IOException("RUNTIME_ATOMIC_MOVE_UNAVAILABLE: " + source + " -> " + target, error);
        }
    }

    // Writes a private (0600) file through a synced candidate and an atomic rename.
    public static void writeBytesDurably(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent == null) {
            throw new IOException("destination has no parent");
        }
        ensureRealDirectory(parent);
        // The thread id and nanosecond clock in the candidate name keep separate calls from
        // sharing one candidate file in the same directory.
        File candidate = new File(parent,
                "." + file.getName() + ".candidate." + Thread.currentThread().getId() + "." + System.nanoTime());
        try {
            try (FileOutputStream output = new FileOutputStream(candidate, false)) {
                output.write(bytes);
                output.getFD().sync();
            }
            // The mode is set on the candidate before the rename, so the final name only appears
            // with mode 0600.
            setFileMode(candidate, "0600");
            // Reopening and syncing after the mode change flushes that metadata update as well as
            // the data.
            try (FileInputStream input = new FileInputStream(candidate)) {
                input.getFD().sync();
            }
            moveAtomically(candidate, file, true);
            syncDirectory(parent);
        } finally {
            // After a successful rename the candidate no longer exists and this deletes nothing;
            // after a failure it removes the partial candidate.
            Files.deleteIfExists(candidate.toPath());
        }
    }

    /**
     * Writes and fsyncs a name.tmp sibling, creating the parent if needed, then renames it over
     * the file; unlike writeBytesDurably it neither syncs the directory nor sets a mode.
     */
    public static void writeTextSynced(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent == null) {
            throw new IOException("FLOOFCLAW_FILE_PARENT_MISSING: " + file);
        }
        ensureDirectory(parent);
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    // Stops a running gateway before its binary is replaced, remembering the supervisor state.
    public static GatewayPause stopGatewayForUpdate(Context context, File binary) throws IOException {
        // The supervision state is captured before stopping so deployRuntime can relaunch the
        // supervisor afterwards when its status was 1.
        SupervisionState state = new ClawStateStore(context, 1).getSupervision();
        // Without a binary no status query is made and the state is returned as is.
        if (!binary.isFile()) {
            return new GatewayPause(state);
        }
        GatewayManager client = new GatewayManager(context, false);
        try {
            if (!client.fetchStatus().running) {
                return new GatewayPause(state);
            }
            try {
                client.execute(LifecycleAction.STOP);
            } catch (IOException error) {
                throw new IOException("FLOOFCLAW_UPDATE_GATEWAY_STOP_FAILED", error);
            }
            return new GatewayPause(state);
        } finally {
            // release runs on every path, including a failed stop.
            client.release();
        }
    }

    /**
     * Deploys the runtime, builds the installer for this package, then makes the installed
     * Blackwall profile assets match the bundled contract. A properties record holding the
     * contract digest decides whether a full refresh is needed; on a mismatch it stops the gateway
     * and local runtime, reinstalls, verifies, stores the record and restarts what had been
     * running. Finally it rewrites the action settings of floofclaw_config.json under DEPLOY_LOCK
     * and returns the installer.
     */
    public static ApkInstallWorker provisionBlackwall(Context context) {
        try {
            deployRuntime(context);
            String activityName = WishwareActivity.class.getName();
            Context appContext = context.getApplicationContext();
            File filesDir = appContext.getFilesDir();
            String nativeLibraryDir = appContext.getApplicationInfo().nativeLibraryDir;
            File nativeDir = new File(nativeLibraryDir);
            String packageName = appContext.getPackageName();
            ClawBridge paths = new ClawBridge(filesDir, nativeDir, packageName, packageName + "/" + activityName);
            ApkInstallWorker launcher = new ApkInstallWorker(context, paths);
            byte[] contract;
            try (InputStream stream = appContext.getAssets().open("profile/profile-asset-contract.properties")) {
                // The bundled contract is read with a 64 KiB cap; its digest goes into the record
                // compared on the next call.
                contract = readAllBounded(stream, 65536);
            }
            // The record is compared as exact text, so a change to the contract digest or to the
            // fixed host version line triggers a refresh.
            String record = "schema=1\nhost_version_code=76\nprofile_asset_contract_sha256=" + sha256Hex(contract) + "\n";
            File recordFile = new File(appContext.getFilesDir(), "state/component-deployment/blackwall.properties");
            if (!record.equals(readSmallText(16384, recordFile))) {
                // The profile assets changed: stop the gateway and local runtime,
                // refresh, then restart what was running before.
                int supervisorMode = new ClawStateStore(appContext, 1).getSupervision().status;
                // The gateway is stopped only when a binary exists and it reports running; a
                // relaunch later depends on supervisorMode being 1, as in deployRuntime.
                if (fclawBinary(appContext).isFile()) {
                    GatewayManager client = new GatewayManager(appContext, false);
                    try {
                        if (client.fetchStatus().running) {
                            try {
                                client.execute(LifecycleAction.STOP);
                            } catch (IOException error) {
                                throw new IOException("BLACKWALL_REFRESH_GATEWAY_STOP_FAILED", error);
                            }
                        }
                    } finally {
                        client.release();
                    }
                }
                Throwable failure = null;
                boolean runtimeWasRunning = false;
                try {
                    // Either the local runtime service or an sshd started from this app counts as
                    // running, and both must be gone before the assets are replaced.
                    runtimeWasRunning = isLocalRuntimeRunning(appContext) || isSshdRunning(appContext);
                    if (runtimeWasRunning) {
                        Intent intent = new Intent(appContext, LocalRuntimeService.class);
                        intent.setAction("com.dalrarix.wishware.LOCAL_RUNTIME_STOP");
                        appContext.startService(intent);
                        // Polls every 100 ms for up to 20 s; a timeout or interrupt becomes the
                        // failure, so the install is skipped but the restart block below still
                        // runs.
                        long deadline = System.currentTimeMillis() + 20000L;
                        while (isLocalRuntimeRunning(appContext) || isSshdRunning(appContext)) {
                            if (System.currentTimeMillis() >= deadline) {
                                throw new IOException("BLACKWALL_REFRESH_RUNTIME_STOP_TIMEOUT");
                            }
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException error) {
                                Thread.currentThread().interrupt();
                                throw new IOException("BLACKWALL_REFRESH_RUNTIME_STOP_INTERRUPTED", error);
                            }
                        }
                    }
                } catch (IOException | RuntimeException error) {
                    failure = error;
                }
                // Assets are installed only if stopping succeeded, and the record is written last,
                // so an install that fails verification is retried on the next call.
                if (failure == null) {
                    try {
                        CoreAssetInstaller.installAssets((Context) launcher.context, ((BlackwallPaths) launcher.receiver).root);
                        verifyProfileAssetContract(appContext, contract);
                        writeBytesDurably(recordFile, record.getBytes(StandardCharsets.UTF_8));
                    } catch (IOException error) {
                        failure = error;
                    }
                }
                // Restarts run even after a failure so services stopped above come back; a restart
                // error becomes the failure only if there was none, otherwise it is attached as
                // suppressed.
                IOException restartFailure = null;
                try {
                    if (runtimeWasRunning) {
                        LocalRuntimeService.startLocalRuntime(appContext, "App Builder");
                    }
                    if (supervisorMode == 1) {
                        ClawSupervisorService.launch(appContext, false);
                    }
                } catch (IOException error) {
                    restartFailure = error;
                }
                if (restartFailure != null) {
                    if (failure == null) {
                        failure = restartFailure;
                    } else {
                        failure.addSuppressed(restartFailure);
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            } else {
                // With a matching record installAssets is still called and the contract verified,
                // but nothing is stopped or restarted.
                CoreAssetInstaller.installAssets((Context) launcher.context, ((BlackwallPaths) launcher.receiver).root);
                verifyProfileAssetContract(appContext, contract);
            }
            File projectRoot = ((BlackwallPaths) launcher.receiver).homeProjects;
            if (!projectRoot.isDirectory() && !projectRoot.mkdirs()) {
                throw new IOException("BLACKWALL_PROJECT_ROOT_CREATE_FAILED");
            }
            File home = fclawHome(context);
            // Holding DEPLOY_LOCK keeps this config rewrite from interleaving with deployRuntime's
            // own config edits.
            synchronized (DEPLOY_LOCK) {
                try {
                    File installation = WishwareRuntime.requireCanonicalDirectory(home, "RUNTIME_CONFIG_INSTALLATION_INVALID");
                    File project = WishwareRuntime.requireCanonicalDirectory(projectRoot, "RUNTIME_CONFIG_PROJECT_ROOT_INVALID");
                    File configFile = new File(installation, "config/floofclaw_config.json").getAbsoluteFile();
                    // The config must be a real regular file whose absolute path is already
                    // canonical, so no symlinked component redirects the write.
                    if (Files.isSymbolicLink(configFile.toPath())
                            || !Files.isRegularFile(configFile.toPath(), LinkOption.NOFOLLOW_LINKS)
                            || !configFile.getCanonicalFile().equals(configFile)) {
                        throw new IOException("RUNTIME_CONFIG_FILE_INVALID");
                    }
                    byte[] original = WishwareRuntime.readConfigBytes(configFile);
                    Map config = asObject(parseJson(new String(original, StandardCharsets.UTF_8)), "FloofClaw config");
                    WishwareRuntime.validateConfig(config);
                    Map actions = WishwareRuntime.childObject(config, "actions");
                    // Removes the two app actions and hides both codex actions from the CLI,
                    // dropping their allowed_project_root, before WishwareRuntime.bindProjectRoot
                    // applies the canonical project directory.
                    actions.remove("wishware_app_prepare");
                    actions.remove("wishware_app_build");
                    Map codex = WishwareRuntime.childObject(actions, "manage_codex");
                    codex.put("EXPOSE_ACTION_CLI", "false");
                    codex.remove("allowed_project_root");
                    Map codexControl = WishwareRuntime.childObject(actions, "manage_codex_control");
                    codexControl.put("EXPOSE_ACTION_CLI", "false");
                    codexControl.remove("allowed_project_root");
                    WishwareRuntime.bindProjectRoot(actions, project);
                    StringBuilder builder = new StringBuilder(4096);
                    // Re-serializing with writeJson leaves the file in compact form with a
                    // trailing newline; a result over 256 KiB is refused before anything is
                    // written.
                    writeJson(config, builder, 0);
                    byte[] bytes = builder.append('\n').toString().getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > 262144) {
                        throw new IOException("RUNTIME_CONFIG_TOO_LARGE");
                    }
                    // Unchanged bytes skip the write but still force mode 0600, so the file ends
                    // with the same mode either way.
                    if (!Arrays.equals(original, bytes)) {
                        writeBytesDurably(configFile, bytes);
                    } else {
                        setFileMode(configFile, "0600");
                    }
                    // The published file is read back and its digest compared with the intended
                    // bytes, so a write that did not land as expected is reported.
                    String published = sha256File(configFile);
                    MessageDigest digest;
                    try {
                        digest = MessageDigest.getInstance("SHA-256");
                    } catch (NoSuchAlgorithmException error) {
                        throw new AssertionError(error);
                    }
                    if (!published.equals(toHex(digest.digest(bytes)))) {
                        throw new IOException("RUNTIME_CONFIG_PUBLICATION_MISMATCH");
                    }
                } catch (IOException | RuntimeException error) {
                    // Reports a code-like message prefix as the failure code.
                    String code = error.getMessage();
                    // A message like "FLOOFCLAW_FILE_TRUNCATED: /path" yields the part before the
                    // colon as the code; a null or free-form message becomes
                    // RUNTIME_CONFIG_PROVISION_FAILED. The full message still travels as the
                    // exception's detail.
                    if (code != null && code.matches("[A-Z][A-Z0-9_]{2,63}(:.*)?")) {
                        int colon = code.indexOf(':');
                        if (colon >= 0) {
                            code = code.substring(0, colon);
                        }
                    } else {
                        code = "RUNTIME_CONFIG_PROVISION_FAILED";
                    }
                    throw new NamedException(code, error.getMessage(), error);
                }
            }
            return launcher;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows checked exceptions unchanged although the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the app-builder provisioning process prepared by the installer, passing the binary's
     * SHA-256 and, when a signer is given, its root directory and digest string through the
     * environment. A non-zero exit or an interrupt fails the call, and the file held in jobsDir is
     * deleted afterwards either way.
     */
    public static void runAppBuilderProvision(ApkInstallWorker launcher, File binary, ValuePair signer) throws IOException {
        LaunchStore spec = launcher.prepareProvisioning(System.currentTimeMillis(), "app-builder");
        File script = spec.jobsDir;
        ProcessBuilder builder = (ProcessBuilder) spec.context;
        Map<String, String> environment = builder.environment();
        environment.put("WISHWARE_VERSION_CODE", "1");
        environment.put("WISHWARE_SOURCE_SHA256", sha256File(binary));
        if (signer != null) {
            environment.put("WISHWARE_FACTORY_SIGNING_ROOT", ((File) signer.first).getAbsolutePath());
            environment.put("WISHWARE_FACTORY_SIGNER_SHA256", (String) signer.second);
        }
        Process process = builder.start();
        try {
            byte[] buffer = new byte[16384];
            // Drains the output so the process cannot block on a full pipe.
            try (InputStream input = process.getInputStream()) {
                while (input.read(buffer) >= 0) {
                }
            }
            int exitCode;
            try {
                // waitFor is reached only after the output stream ends, which normally happens
                // when the process closes its output or exits.
                exitCode = process.waitFor();
            } catch (InterruptedException error) {
                // On interrupt the child is destroyed and the thread's interrupt flag is restored
                // for callers.
                process.destroy();
                Thread.currentThread().interrupt();
                throw new IOException("BLACKWALL_APP_BUILDER_PROVISION_INTERRUPTED", error);
            }
            if (exitCode != 0) {
                throw new IOException("BLACKWALL_APP_BUILDER_PROVISION_FAILED");
            }
        } finally {
            // deleteOnExit is the fallback when the file still exists after a failed delete.
            if (!script.delete() && script.exists()) {
                script.deleteOnExit();
            }
        }
    }

    /**
     * Reads workspace/memory/state/affairs.json, at most 512 KiB, and builds up to 64 app
     * summaries from the tagged notes of each affair, sorted by the LongKeyExtractor(1) key
     * descending and then by ValueExtractor. A summary whose package has an uninstall record at or
     * after its snapshot time gets an "uninstalled" event in front. A missing file gives an empty
     * list; corrupt JSON, a bad uninstall record or an invalid package name throws.
     */
    public static List readAffairs(Context context) throws IOException {
        File file = new File(fclawHome(context), "workspace/memory/state/affairs.json");
        List affairs;
        if (!file.isFile()) {
            affairs = Collections.emptyList();
        } else {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    // Bytes are counted as they arrive instead of relying on file.length(), so a
                    // file that grows while being read is still capped.
                    if (output.size() + read > 524288) {
                        throw new IOException("WISHWARE_AFFAIRS_TOO_LARGE");
                    }
                    output.write(buffer, 0, read);
                }
            }
            byte[] bytes = output.toByteArray();
            List<Object> entries = asList(asObject(parseJson(new String(bytes, StandardCharsets.UTF_8)), "affairs state")
                    .get("affairs"), "affairs");
            ArrayList summaries = new ArrayList<>();
            // Stops once 64 summaries exist; non-object entries and affairs that yield no summary
            // do not count toward that limit.
            for (int i = 0; i < entries.size() && summaries.size() < 64; i++) {
                if (!(entries.get(i) instanceof Map)) {
                    continue;
                }
                Map<String, Object> affair = asObject(entries.get(i), "affair[" + i + "]");
                String affairId = getStringOrEmpty(affair, "affair_id");
                String manage = getStringOrEmpty(affair, "manage");
                AppInstallRecord summary = null;
                // Both affair_id and manage must be non-empty strings, or the affair yields no
                // summary.
                if (!affairId.isEmpty() && !manage.isEmpty()) {
                    Object updated = affair.get("updated_ms");
                    // A missing or non-integer updated_ms becomes 0.
                    long updatedMs = updated instanceof Long ? (Long) updated : 0L;
                    Object notesValue = affair.get("notes");
                    List<NamedPair> notes;
                    if (!(notesValue instanceof List)) {
                        notes = Collections.emptyList();
                    } else {
                        List<Object> rawNotes = asList(notesValue, "affair.notes");
                        ArrayList<NamedPair> parsedNotes = new ArrayList<>();
                        for (int n = 0; n < rawNotes.size(); n++) {
                            if (rawNotes.get(n) instanceof Map) {
                                Map<String, Object> note = asObject(rawNotes.get(n), "affair.note[" + n + "]");
                                String ts = getStringOrEmpty(note, "ts");
                                String text = getStringOrEmpty(note, "text");
                                // Notes without text are dropped, while a missing ts is kept as
                                // "".
                                if (!text.isEmpty()) {
                                    parsedNotes.add(new NamedPair(ts, text));
                                }
                            }
                        }
                        notes = parsedNotes;
                    }
                    ArrayList<StatusMessage> events = new ArrayList<>();
                    boolean appAffair = false;
                    boolean incomplete = false;
                    ProjectStatusSnapshot snapshot = null;
                    // Newest notes first; "wishware.<key>: value" lines carry the fields.
                    for (int n = notes.size() - 1; n >= 0; n--) {
                        NamedPair note = notes.get(n);
                        String text = note.value;
                        String ts = note.name;
                        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                        boolean tagged = false;
                        boolean malformed = false;
                        // Each line is classified: "wishware.<key>: value" with a lowercase key
                        // not seen before in this note adds a field, e.g. "wishware.kind: app"
                        // sets kind=app. A repeated key, a key with other characters or a
                        // wishware. line without a colon marks the note malformed; other lines are
                        // ignored.
                        for (String line : text.split("\\n", -1)) {
                            int colon = line.indexOf(':');
                            if (colon < 0) {
                                if (!line.trim().startsWith("wishware.")) {
                                    continue;
                                }
                            } else {
                                String key = line.substring(0, colon).trim();
                                String value = line.substring(colon + 1).trim();
                                if (!key.startsWith("wishware.")) {
                                    continue;
                                }
                                if (key.matches("wishware\\.[a-z0-9_]+") && !fields.containsKey(key.substring(9))) {
                                    fields.put(key.substring(9), value);
                                    tagged = true;
                                    continue;
                                }
                            }
                            tagged = true;
                            malformed = true;
                        }
                        NoteFields noteFields = new NoteFields(fields, tagged, malformed);
                        // Untagged notes play no part; a tagged note with kind app marks the
                        // affair as an app affair even when that note is incomplete.
                        if (tagged) {
                            if ("app".equals(fields.get("kind"))) {
                                appAffair = true;
                            }
                            // Only notes that NoteFields.isComplete accepts contribute events, and
                            // only when their event field is non-empty; each event carries the
                            // note time and its blackwall_state.
                            if (noteFields.isComplete()) {
                                String event = fields.get("event");
                                if (event != null && !event.isEmpty()) {
                                    events.add(new StatusMessage(fields.get("event"), ts, fields.get("blackwall_state")));
                                    events.size();
                                }
                            }
                            // Because notes are walked newest first, the snapshot comes from the
                            // newest complete note; a tagged note with snapshot_version, kind or
                            // project_id met before any complete one marks the summary incomplete.
                            if (snapshot == null && noteFields.isComplete()) {
                                snapshot = new ProjectStatusSnapshot(fields, ts);
                            } else if (snapshot == null && tagged && (fields.containsKey("snapshot_version")
                                    || fields.containsKey("kind") || fields.containsKey("project_id"))) {
                                incomplete = true;
                            }
                        }
                    }
                    // An app affair with no complete note still gets a summary, flagged
                    // incomplete; its events are cut to the first six collected, which are the
                    // newest.
                    if (appAffair || snapshot != null) {
                        if (snapshot == null) {
                            incomplete = true;
                        }
                        if (!events.isEmpty()) {
                            events = new ArrayList<>(events.subList(0, Math.min(events.size(), 6)));
                        }
                        summary = new AppInstallRecord(affairId, manage, updatedMs, snapshot, incomplete,
                                Collections.unmodifiableList(events), "");
                    }
                }
                if (summary != null) {
                    summaries.add(summary);
                }
            }
            // Sorts descending on the LongKeyExtractor(1) key, breaking ties with ValueExtractor
            // in ascending order.
            summaries.sort(Comparator.<AppInstallRecord>comparingLong(new LongKeyExtractor(1)).reversed().thenComparing(new ValueExtractor()));
            affairs = Collections.unmodifiableList(summaries);
        }
        ArrayList result = new ArrayList<>(affairs.size());
        for (AppInstallRecord summary : (List<AppInstallRecord>) affairs) {
            ProjectStatusSnapshot snapshot = summary.installState;
            // Only snapshots that name a package are checked against uninstall records, and the
            // name must pass requirePackageName or the whole read fails.
            if (snapshot != null && !snapshot.packageName.isEmpty()) {
                String packageName = requirePackageName(snapshot.packageName);
                File stateFile = new File(new File(context.getFilesDir(), "state/wishware-ui/uninstalls"),
                        packageName.concat(".properties"));
                String uninstalledAt;
                if (!stateFile.isFile()) {
                    uninstalledAt = "";
                } else {
                    // An uninstall record must be 1 to 4096 bytes, have format=1, repeat the same
                    // package name and hold an ISO instant in uninstalled_at; any violation
                    // throws.
                    if (stateFile.length() <= 0L || stateFile.length() > 4096L) {
                        throw new IOException("WISHWARE_UNINSTALL_STATE_INVALID");
                    }
                    Properties properties = new Properties();
                    try (InputStream input = new FileInputStream(stateFile)) {
                        properties.load(input);
                    }
                    if (!"1".equals(properties.getProperty("format"))
                            || !packageName.equals(properties.getProperty("package_name"))) {
                        throw new IOException("WISHWARE_UNINSTALL_STATE_SCHEMA_INVALID");
                    }
                    uninstalledAt = properties.getProperty("uninstalled_at", "");
                    try {
                        Instant.parse(uninstalledAt);
                    } catch (RuntimeException error) {
                        throw new IOException("WISHWARE_UNINSTALL_TIMESTAMP_INVALID", error);
                    }
                }
                if (!uninstalledAt.isEmpty()) {
                    String recordedAt = snapshot.observedAt;
                    // Timestamps are compared as strings. An uninstall at or after the snapshot
                    // time, or a snapshot without a time, rebuilds the summary with an
                    // "uninstalled" event ahead of the existing ones.
                    if (recordedAt == null || recordedAt.isEmpty() || uninstalledAt.compareTo(recordedAt) >= 0) {
                        ArrayList events = new ArrayList<>();
                        events.add(new StatusMessage("uninstalled", uninstalledAt, ""));
                        events.addAll(summary.events);
                        summary = new AppInstallRecord(summary.packageName, summary.appId, summary.installedAt,
                                summary.installState, summary.uninstalled, Collections.unmodifiableList(events), uninstalledAt);
                    }
                }
            }
            result.add(summary);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns "" for a missing or non-regular file; otherwise reads exactly the length seen at
     * open time as UTF-8, failing if the file turns out shorter. No size cap applies.
     */
    public static String readTextIfPresent(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        try (FileInputStream input = new FileInputStream(file)) {
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            int read;
            for (int offset = 0; offset < length; offset += read) {
                read = input.read(bytes, offset, length - offset);
                if (read < 0) {
                    throw new IOException("FLOOFCLAW_FILE_TRUNCATED: " + file);
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a bundled asset as UTF-8 and refuses anything over 16 KiB; it serves the deployment
     * properties and the executables manifest.
     */
    public static String readAssetText(AssetManager assets, String path) throws IOException {
        try (InputStream input = assets.open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                if (output.size() + read > 16384) {
                    throw new IOException("FLOOFCLAW_ASSET_TOO_LARGE: " + path);
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A missing file reads as ""; otherwise readAllBounded enforces the limit and reports an
     * overflow with its own error code, whichever file was read.
     */
    public static String readSmallText(int limit, File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream input = new FileInputStream(file)) {
            return new String(readAllBounded(input, limit), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a whole file as UTF-8 up to 256 KiB; a missing file throws from FileInputStream.
     */
    public static String readHandoffOperations(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (output.size() + read > 262144) {
                    throw new IOException("CODEX_HANDOFF_OPERATIONS_TOO_LARGE");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks the length before reading and the running total while reading, so growth past the
     * limit during the read still fails.
     */
    public static byte[] readBoundedBytes(int limit, File file) throws IOException {
        if (!file.isFile() || file.length() < 0L || file.length() > limit) {
            throw new IOException("file boundary invalid: " + file);
        }
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(file.length(), 8192L))) {
            byte[] buffer = new byte[Math.min(limit + 1, 8192)];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > limit) {
                    throw new IOException("file boundary exceeded: " + file);
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Reads in 4 KiB chunks and throws once the total would pass the limit; exactly limit bytes
     * are accepted, so with a limit of 65536 a stream of 65536 bytes passes and 65537 fails.
     */
    public static byte[] readAllBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }
            if (output.size() + read > limit) {
                break;
            }
            output.write(buffer, 0, read);
        }
        throw new IOException("BLACKWALL_REFRESH_RECORD_TOO_LARGE");
    }

    /**
     * Parses a real regular file of 1 to 64 KiB into a JSONObject, reporting both size and parse
     * problems under the caller's code.
     */
    public static JSONObject readJsonObject(File file, String code) throws IOException {
        if (Files.isSymbolicLink(file.toPath()) || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                || file.length() <= 0L || file.length() > 65536L) {
            throw new IOException(code);
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException(code, error);
        }
    }

    /**
     * Maps four octal strings to permission sets: 0700 owner read/write/execute, 0755 adds group
     * and others read/execute, 0600 owner read/write, 0644 adds group and others read. Any other
     * string throws.
     */
    public static void setFileMode(File file, String mode) throws IOException {
        EnumSet<PosixFilePermission> permissions;
        if ("0700".equals(mode)) {
            permissions = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE);
        } else if ("0755".equals(mode)) {
            permissions = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_EXECUTE);
        } else if ("0600".equals(mode)) {
            permissions = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
        } else {
            if (!"0644".equals(mode)) {
                throw new IOException("unsupported file mode: ".concat(mode));
            }
            permissions = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ);
        }
        try {
            // A file system without POSIX attributes raises UnsupportedOperationException, which
            // is turned into a coded IOException.
            Files.setPosixFilePermissions(file.toPath(), permissions);
        } catch (UnsupportedOperationException error) {
            throw new IOException("RUNTIME_POSIX_MODE_UNAVAILABLE: " + file, error);
        }
    }

    /**
     * Reprovisions model profiles when the runtime home exists and then realigns the codex traffic
     * block, so calling it after setTrafficMode brings the registry URL and the profile block in
     * line with the new mode.
     */
    public static void refreshModelProfiles(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        File home = fclawHome(appContext);
        if (home.isDirectory()) {
            provisionModelProfiles(home);
        }
        applyCodexTrafficProfile(appContext);
    }

    /**
     * Writes <package>.properties with format=1, the package name and the uninstall time as an
     * ISO-8601 instant, the fields readAffairs checks; zero or negative millis are rejected.
     */
    public static void recordUninstall(Context context, String packageName, long uninstalledAtMs) throws IOException {
        String validName = requirePackageName(packageName);
        if (uninstalledAtMs <= 0L) {
            throw new IOException("WISHWARE_UNINSTALL_TIMESTAMP_INVALID");
        }
        File directory = new File(context.getFilesDir(), "state/wishware-ui/uninstalls");
        ensureRealDirectory(directory);
        String record = "format=1\npackage_name=" + validName + "\nuninstalled_at="
                + DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(uninstalledAtMs)) + "\n";
        writeBytesDurably(new File(directory, validName.concat(".properties")), record.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removing the record stops readAffairs from adding the uninstalled event; a missing file is
     * fine, but a non-file at that path or a failed delete throws.
     */
    public static void clearUninstall(Context context, String packageName) throws IOException {
        String validName = requirePackageName(packageName);
        File file = new File(new File(context.getFilesDir(), "state/wishware-ui/uninstalls"),
                validName.concat(".properties"));
        if (file.exists() && (!file.isFile() || !file.delete())) {
            throw new IOException("WISHWARE_UNINSTALL_STATE_DELETE_FAILED");
        }
    }

    /**
     * Accepts an existing directory, including a symlink to one, or creates it with its parents.
     */
    public static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("FLOOFCLAW_DIRECTORY_CREATE_FAILED: " + directory);
        }
    }

    /**
     * Applies the exact mode through the platform's chmod call, so callers pass an octal int such
     * as 0700.
     */
    public static void chmodOrFail(File file, int mode, String code) throws IOException {
        try {
            Os.chmod(file.getAbsolutePath(), mode);
        } catch (ErrnoException error) {
            throw new IOException(code, error);
        }
    }

    // True when the recorded sshd pid is alive and runs from this app's files.
    public static boolean isSshdRunning(Context context) {
        File pidFile = new File(context.getFilesDir(), "run/sshd.pid");
        try {
            String pid = readSmallText(64, pidFile).trim();
            if (pid.matches("[1-9][0-9]{0,9}")) {
                int processId = Integer.parseInt(pid);
                // Signal 0 only tests that the process exists and can be signalled; a dead pid
                // throws ErrnoException and reads as not running.
                Os.kill(processId, 0);
                // The command line must contain this app's files path, so a reused pid held by
                // some other process does not count.
                return readSmallText(32768, new File("/proc/" + processId + "/cmdline"))
                        .contains(context.getFilesDir().getAbsolutePath());
            }
        } catch (IOException | NumberFormatException | ErrnoException ignored) {
        }
        return false;
    }

    /**
     * Streams the asset into a name.tmp sibling, fsyncs it and renames it over the destination,
     * creating parents as needed; the file gets default permissions, and callers set modes
     * themselves.
     */
    public static void copyAssetFile(AssetManager assets, String path, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent == null) {
            throw new IOException("FLOOFCLAW_DESTINATION_PARENT_MISSING");
        }
        ensureDirectory(parent);
        File temporary = new File(parent, destination.getName() + ".tmp");
        try (InputStream input = assets.open(path);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32768];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * An asset path with children is copied as a directory, recursively; a path with no children
     * is opened as a file, so an empty asset directory is treated like a file.
     */
    public static void copyAssetTree(AssetManager assets, String path, File destination) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length != 0) {
            ensureDirectory(destination);
            for (String child : children) {
                copyAssetTree(assets, path + "/" + child, new File(destination, child));
            }
            return;
        }
        copyAssetFile(assets, path, destination);
    }

    /**
     * Requires a trimmed package name of at least two lowercase segments, each starting with a
     * letter, e.g. app.demo; as the name also becomes a file name, the pattern keeps slashes out.
     */
    public static String requirePackageName(String packageName) throws IOException {
        String trimmed = packageName == null ? "" : packageName.trim();
        if (!trimmed.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+")) {
            throw new IOException("WISHWARE_UNINSTALL_PACKAGE_INVALID");
        }
        return trimmed;
    }

    /**
     * Scans up to 100 running services reported by ActivityManager for LocalRuntimeService's class
     * name; a missing manager or list reads as not running.
     */
    public static boolean isLocalRuntimeRunning(Context context) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager != null) {
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
            if (runningServices != null) {
                String name = LocalRuntimeService.class.getName();
                for (ActivityManager.RunningServiceInfo info : runningServices) {
                    ComponentName service = info.service;
                    if (service != null && name.equals(service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes a symlink itself without following it, empties directories depth first and then
     * deletes the entry; an unlistable directory throws before anything inside it is removed.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            Files.delete(file.toPath());
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("FLOOFCLAW_OWNED_TREE_LIST_FAILED: " + file);
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        Files.delete(file.toPath());
    }

    /**
     * Creates the directory if needed and then rejects a symlink at that path, so a symlinked
     * directory that already existed fails as well.
     */
    public static void ensureRealDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create directory: " + directory);
        }
        if (Files.isSymbolicLink(directory.toPath())) {
            throw new IOException("directory symlink forbidden: " + directory);
        }
    }

    /**
     * Streams the file into SHA-256 in 32 KiB chunks and returns lowercase hex; every Java
     * platform must provide SHA-256, hence the AssertionError.
     */
    public static String sha256File(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Produces the same lowercase hex form as toHex for an in-memory array.
     */
    public static String sha256Hex(byte[] bytes) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("BLACKWALL_REFRESH_SHA256_UNAVAILABLE", error);
        }
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest(bytes)) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    // Installs the bundled runtime when the binary is missing or the deployment
    // identity changed, rolling back to the previous generation on failure.
    public static void deployRuntime(Context context) {
        try {
            synchronized (DEPLOY_LOCK) {
                File home = fclawHome(context);
                File identityFile = new File(home, ".wishware-deployment-identity");
                File legacyPin = new File(home, ".wishware-deployment-pin");
                File binary = fclawBinary(context);
                AssetManager assets = context.getAssets();
                // The identity is a fixed schema header naming the replaced and preserved paths,
                // followed by the bundled deployment properties ending in a newline; a change to
                // either forces a full redeploy.
                String deployment = readAssetText(assets, "wishware/runtime/deployment.properties");
                String identity = "schema=5\nownership_schema=1\nreplace=actions,floops,app,../bin/fclaw\npreserve=config,secrets,workspace,.fclaw\n"
                        + (!deployment.endsWith("\n") ? deployment.concat("\n") : deployment);
                ArrayList<StagedPayload> payloads = buildOwnershipEntries(home, binary);
                // Recovery runs first: leftovers of an interrupted deploy are rolled back or
                // discarded depending on whether the stored identity already matches.
                commitStagedPayloads(home, payloads, identity.equals(readTextIfPresent(identityFile)));
                // The identity file is read again after recovery; a full deploy runs when the
                // binary is missing or the stored identity differs, otherwise only the
                // configuration steps at the end run.
                if (!binary.isFile() || !identity.equals(readTextIfPresent(identityFile))) {
                    ensureDirectory(new File(context.getFilesDir(), "home/bin"));
                    ensureDirectory(home);
                    ensureDirectory(new File(home, "workspace"));
                    ensureDirectory(new File(home, "secrets"));
                    // Config is seeded and repaired before staging so later steps have a config to
                    // edit; nothing live has been replaced yet.
                    seedConfigDirectory(assets, home);
                    ConfigRepair.apply(home);
                    stagePayloads(assets, home, payloads);
                    // Staging finishes before the gateway is stopped, so the gateway is down only
                    // for the renames and configuration steps.
                    GatewayPause pause = stopGatewayForUpdate(context, binary);
                    try {
                        // From here any failure rolls back promoted payloads, removes candidates
                        // and relaunches the supervisor if it was running, attaching secondary
                        // errors as suppressed.
                        promoteStagedPayloads(home, payloads);
                        applyProductConfig(home);
                        provisionModelProfiles(home);
                        ConfigRepair.apply(home);
                        installEditor(context);
                        ensureLocalApiToken(home);
                        verifyExecutables(context);
                        new ValuePair(context).apply();
                        // The legacy marker is removed and the new identity written last, so an
                        // interruption before this point leaves the old identity and the next call
                        // deploys again.
                        if (legacyPin.isFile() && !legacyPin.delete()) {
                            throw new IOException("FLOOFCLAW_LEGACY_MARKER_DELETE_FAILED");
                        }
                        writeTextSynced(identityFile, identity);
                    } catch (IOException | RuntimeException error) {
                        try {
                            rollbackPayloads(home, payloads);
                        } catch (IOException suppressed) {
                            error.addSuppressed(suppressed);
                        }
                        try {
                            cleanupPayloadCandidates(home, payloads, false);
                        } catch (IOException suppressed) {
                            error.addSuppressed(suppressed);
                        }
                        try {
                            if (pause.state.status == 1) {
                                ClawSupervisorService.launch(context, false);
                            }
                        } catch (IOException suppressed) {
                            error.addSuppressed(suppressed);
                        }
                        throw error;
                    }
                    IOException failure = null;
                    try {
                        // After success the previous generation is deleted too; removal and
                        // relaunch errors are combined and thrown only after both have been
                        // attempted.
                        cleanupPayloadCandidates(home, payloads, true);
                    } catch (IOException error) {
                        failure = error;
                    }
                    try {
                        if (pause.state.status == 1) {
                            ClawSupervisorService.launch(context, false);
                        }
                    } catch (IOException error) {
                        if (failure == null) {
                            failure = error;
                        } else {
                            failure.addSuppressed(error);
                        }
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    return;
                }
                // With the identity unchanged, config repair, product settings, model profiles,
                // the editor, the API token and the executable modes are reapplied on every call.
                ConfigRepair.apply(home);
                applyProductConfig(home);
                provisionModelProfiles(home);
                ConfigRepair.apply(home);
                installEditor(context);
                ensureLocalApiToken(home);
                verifyExecutables(context);
                new ValuePair(context).apply();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Keeps a 64-hex-digit local API token in secrets, generating one when missing.
    public static void ensureLocalApiToken(File home) throws IOException {
        File secrets = new File(home, "secrets");
        ensureDirectory(secrets);
        // The directory is set to 0700, and an existing valid token to 0600, on every call.
        chmodOrFail(secrets, 0700, "FLOOFCLAW_SECRET_DIRECTORY_MODE_FAILED");
        File tokenFile = new File(secrets, "endpoint:local_client_api");
        // An existing token is kept only if, trimmed, it is exactly 64 lowercase hex digits;
        // anything else is replaced with a fresh one.
        if (readTextIfPresent(tokenFile).trim().matches("[0-9a-f]{64}")) {
            chmodOrFail(tokenFile, 0600, "FLOOFCLAW_LOCAL_TOKEN_MODE_FAILED");
            return;
        }
        byte[] random = new byte[32];
        char[] hex = new char[64];
        try {
            new SecureRandom().nextBytes(random);
            char[] digits = "0123456789abcdef".toCharArray();
            for (int i = 0; i < 32; i++) {
                byte value = random[i];
                // Each byte becomes two hex digits, high nibble first, so byte 0xA7 gives "a7";
                // both buffers are zeroed afterwards.
                hex[i * 2] = digits[(value & 0xff) >>> 4];
                hex[i * 2 + 1] = digits[value & 0xf];
            }
            writeTextSynced(tokenFile, new String(hex));
            chmodOrFail(tokenFile, 0600, "FLOOFCLAW_LOCAL_TOKEN_MODE_FAILED");
        } finally {
            Arrays.fill(random, (byte) 0);
            Arrays.fill(hex, '\0');
        }
    }

    /**
     * Removes leftover Wishware sections from the personal build guide, applies a one-time update
     * to the codex session and auth files, provisions Blackwall and ensures the factory warning
     * acknowledgement. It then runs app-builder provisioning while that profile is incomplete and
     * realigns the traffic block. The returned ClawStateStore is built over the projects
     * directory.
     */
    public static ClawStateStore prepareAppBuilder(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            File guide = new File(applicationContext.getFilesDir(), "home/PERSONAL_ANDROID_BUILD_GUIDE.md");
            if (guide.exists()) {
                if (Files.isSymbolicLink(guide.toPath())
                        || !Files.isRegularFile(guide.toPath(), LinkOption.NOFOLLOW_LINKS) || guide.length() <= 0L
                        || guide.length() > 65536L) {
                    throw new IOException("LEGACY_BUILD_GUIDE_INVALID");
                }
                String original = new String(Files.readAllBytes(guide.toPath()), StandardCharsets.UTF_8);
                int start = original.indexOf("<!-- WISHWARE APP SETTINGS START -->");
                int end = original.indexOf("<!-- WISHWARE APP SETTINGS END -->");
                String cleaned;
                // Exactly one START and one END marker, START first, are required; the block plus
                // one following newline is cut out. 36 and 34 are the lengths of the START and END
                // markers, and a lone or repeated marker aborts.
                if (start >= 0 || end >= 0) {
                    if (start < 0 || end < start
                            || original.indexOf("<!-- WISHWARE APP SETTINGS START -->", start + 36) >= 0) {
                        throw new IOException("LEGACY_BUILD_GUIDE_MARKERS_INVALID");
                    }
                    int blockEnd = end + 34;
                    if (original.indexOf("<!-- WISHWARE APP SETTINGS END -->", blockEnd) >= 0) {
                        throw new IOException("LEGACY_BUILD_GUIDE_MARKERS_INVALID");
                    }
                    if (blockEnd < original.length() && original.charAt(blockEnd) == '\n') {
                        blockEnd = end + 35;
                    }
                    cleaned = original.substring(0, start) + original.substring(blockEnd);
                } else {
                    cleaned = original;
                }
                // Drops the generated preamble when its leading bytes match the known digest.
                byte[] bytes = cleaned.getBytes(StandardCharsets.UTF_8);
                // A cleaned text shorter than 2647 bytes cannot hold the preamble and is kept as
                // it is.
                if (bytes.length >= 2647) {
                    byte[] preamble = new byte[2647];
                    System.arraycopy(bytes, 0, preamble, 0, 2647);
                    String preambleHash;
                    try {
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(preamble);
                        StringBuilder builder = new StringBuilder(digest.length * 2);
                        for (byte value : digest) {
                            builder.append(String.format("%02x", Integer.valueOf(value & 0xff)));
                        }
                        preambleHash = builder.toString();
                    } catch (NoSuchAlgorithmException error) {
                        throw new IOException("SHA256_UNAVAILABLE", error);
                    }
                    if ("6fd9a507e4e093e16078252e191ba836801faed9703a441be677171520c5b68f".equals(preambleHash)) {
                        cleaned = new String(bytes, 2647, bytes.length - 2647, StandardCharsets.UTF_8);
                    }
                }
                // A guide left empty or holding only its title heading is deleted; otherwise it is
                // replaced through a synced, uniquely named temporary file and an atomic rename.
                if (!cleaned.equals(original)) {
                    if (!cleaned.trim().isEmpty() && !"# Personal Android Build Guide".equals(cleaned.trim())) {
                        byte[] cleanedBytes = cleaned.getBytes(StandardCharsets.UTF_8);
                        File parent = guide.getParentFile();
                        if (parent == null || !parent.isDirectory()) {
                            throw new IOException("LEGACY_BUILD_GUIDE_PARENT_INVALID");
                        }
                        File temporary = new File(parent, ".personal-guide-cleanup-" + UUID.randomUUID());
                        try {
                            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                                output.write(cleanedBytes);
                                output.getFD().sync();
                            }
                            Files.move(temporary.toPath(), guide.toPath(), StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE);
                        } finally {
                            Files.deleteIfExists(temporary.toPath());
                        }
                    } else {
                        Files.delete(guide.toPath());
                    }
                }
            }
            // The preference flag is set only after the session and auth changes succeed, so a
            // failure causes the update to run again on the next call.
            if (!applicationContext.getSharedPreferences("wishware_codex_provider_parity", Context.MODE_PRIVATE)
                    .getBoolean("alvilia_version_1_applied", false)) {
                File homeDir = new File(applicationContext.getFilesDir(), "home");
                File session = new File(homeDir, "sessions/codex.json");
                if (session.exists()) {
                    // The session file keeps its other keys and gets fixed route, model, tier and
                    // effort values, written back with mode 0600 through writeBytesDurably.
                    JSONObject object = readJsonObject(session, "ALVILIA_CODEX_PARITY_SESSION_INVALID");
                    try {
                        object.put("codexProviderRoute", "alvilia");
                        object.put("codexModel", "gpt-5.5");
                        object.put("codexServiceTier", "default");
                        object.put("codexReasoningEffort", "high");
                    } catch (JSONException error) {
                        throw new IOException("ALVILIA_CODEX_PARITY_SESSION_INVALID", error);
                    }
                    writeBytesDurably(session, (object.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                }
                File auth = new File(homeDir, ".codex/auth.json");
                if (auth.exists()) {
                    JSONObject object = readJsonObject(auth, "ALVILIA_CODEX_PARITY_AUTH_INVALID");
                    // An API-key auth file whose key starts with "mw_" is deleted; any other auth
                    // file stays.
                    if ("apikey".equals(object.optString("auth_mode"))
                            && object.optString("OPENAI_API_KEY").startsWith("mw_")) {
                        Files.delete(auth.toPath());
                    }
                }
                // commit writes synchronously, and a false result is treated as failure so the
                // flag is not assumed to be stored.
                if (!applicationContext.getSharedPreferences("wishware_codex_provider_parity", Context.MODE_PRIVATE).edit()
                        .putBoolean("alvilia_version_1_applied", true).commit()) {
                    throw new IOException("ALVILIA_CODEX_PARITY_MARKER_FAILED");
                }
            }
            ApkInstallWorker launcher = provisionBlackwall(applicationContext);
            BlackwallPaths paths = (BlackwallPaths) launcher.receiver;
            File noBackupFilesDir = applicationContext.getNoBackupFilesDir();
            try {
                File signingDir = FactorySigning.stateDirectory(noBackupFilesDir, true);
                File ack = new File(signingDir, "factory-warning-ack.properties");
                byte[] acknowledgement = "schema_version=1\nwarning=alpha-key-loss-v1\nacknowledged=true\n"
                        .getBytes(StandardCharsets.US_ASCII);
                // An existing acknowledgement must be a private file with recognized content or
                // the call fails as corrupt; a missing one is written fresh.
                if (Files.exists(ack.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    if (!FactorySigning.isPrivateFile(ack) || !FactorySigning.isAcknowledgement(readBoundedBytes(4096, ack))) {
                        throw new IOException("FACTORY_KEY_ACK_CORRUPT");
                    }
                } else {
                    writeBytesDurably(ack, acknowledgement);
                }
            } catch (IOException | RuntimeException error) {
                String code = error.getMessage();
                // Messages of the form [A-Z][A-Z0-9_]{2,63} pass through as the failure code; any
                // other message, including one with a ": detail" suffix, becomes
                // FACTORY_KEY_ACK_FAILED.
                if (code == null || !code.matches("[A-Z][A-Z0-9_]{2,63}")) {
                    code = "FACTORY_KEY_ACK_FAILED";
                }
                throw new NamedException(code, code, error);
            }
            File keytool = new File(paths.runtimeUsr, "lib/jvm/java-21-openjdk/bin/keytool");
            ValuePair signer;
            // A signer is prepared first only when the keytool under runtimeUsr is executable;
            // otherwise provisioning runs without the signing variables.
            if (keytool.canExecute()) {
                signer = new FactorySigning(applicationContext.getNoBackupFilesDir(), keytool).ensureSigner();
            } else {
                signer = null;
            }
            if (!CoreAssetInstaller.isProfileComplete(paths.root, "app-builder")) {
                try {
                    runAppBuilderProvision(launcher, fclawBinary(applicationContext), signer);
                } catch (IOException error) {
                    // A failed provisioning is retried once with a freshly ensured signer when
                    // keytool is executable; without it the first error propagates.
                    if (!keytool.canExecute()) {
                        throw error;
                    }
                    signer = new FactorySigning(applicationContext.getNoBackupFilesDir(), keytool).ensureSigner();
                    runAppBuilderProvision(launcher, fclawBinary(applicationContext), signer);
                }
            }
            // The profile must be installed after provisioning; otherwise a NamedException is
            // thrown.
            if (!CoreAssetInstaller.isProfileComplete(paths.root, "app-builder")) {
                NamedException notReady = new NamedException(
                        NamedException.sanitizeMessage("the existing Blackwall App Builder profile is not ready"));
                if ("BLACKWALL_APP_BUILDER_NOT_READY".matches("[A-Z0-9_]{3,64}")) {
                    throw notReady;
                }
                throw new IllegalArgumentException("invalid named failure");
            }
            applyCodexTrafficProfile(applicationContext);
            // When no signer was made earlier, ensureSigner is still called at the end, and its
            // result is not used here.
            if (signer == null) {
                new FactorySigning(applicationContext.getNoBackupFilesDir(), keytool).ensureSigner();
            }
            return new ClawStateStore(paths.homeProjects);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Brings the gateway and websocket channel settings of the config to the product values.
    public static void applyProductConfig(File home) throws IOException {
        try {
            File marker = new File(home, ".wishware-product-config-v4");
            File configFile = new File(home, "config/floofclaw_config.json");
            // A missing config reads as empty text, which fails JSON parsing and surfaces as
            // FLOOFCLAW_CONFIG_INVALID, as does a config lacking gateway or channels.ws.
            JSONObject config = new JSONObject(readTextIfPresent(configFile));
            JSONObject gateway = config.optJSONObject("gateway");
            JSONObject channels = config.optJSONObject("channels");
            JSONObject websocket = channels == null ? null : channels.optJSONObject("ws");
            if (gateway == null || websocket == null) {
                throw new IOException("FLOOFCLAW_CONFIG_INVALID");
            }
            // changed is computed before the puts, so the file is rewritten only when some value
            // differed; a gateway port of 41013, for instance, makes it true, while a fully
            // matching config is left untouched.
            boolean changed = !("Nix".equals(config.optString("bot_name"))
                    && "wishware".equals(config.optString("default_floop"))
                    && "127.0.0.1".equals(gateway.optString("host"))
                    && gateway.optInt("port", -1) == 41014L
                    && websocket.optBoolean("enabled", false)
                    && "/v1/fchat".equals(websocket.optString("path")));
            config.put("bot_name", "Nix");
            config.put("default_floop", "wishware");
            gateway.put("host", "127.0.0.1");
            gateway.put("port", 41014L);
            websocket.put("enabled", true);
            websocket.put("path", "/v1/fchat");
            if (changed) {
                writeTextSynced(configFile, config.toString(2) + "\n");
            }
            // The marker is only created, not read, by this method.
            if (!marker.isFile()) {
                writeTextSynced(marker, "schema=1\n");
            }
        } catch (JSONException error) {
            throw new IOException("FLOOFCLAW_CONFIG_INVALID", error);
        }
    }

    /**
     * Copies the bundled editor to home/bin/edit on every call and makes it owner read/write;
     * verifyExecutables gives it execute permission if the manifest lists it.
     */
    public static void installEditor(Context context) throws IOException {
        File editor = new File(context.getFilesDir(), "home/bin/edit");
        copyAssetFile(context.getAssets(), "wishware/tools/edit", editor);
        if (!editor.setReadable(true, true) || !editor.setWritable(true, true)) {
            throw new IOException("WISHWARE_EDITOR_MODE_FAILED");
        }
    }

    // Best-effort fsync of a directory entry.
    public static void syncDirectory(File directory) {
        try {
            // Opening the directory read-only and fsyncing it persists entry creations, renames
            // and deletions made inside it.
            FileDescriptor fd = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
            try {
                Os.fsync(fd);
            } finally {
                Os.close(fd);
            }
        } catch (ErrnoException ignored) {
        }
    }

    /**
     * The cast to the inferred unchecked type parameter lets a checked exception pass through
     * methods that declare none; the RuntimeException return type lets callers write throw
     * sneakyThrow(x) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
