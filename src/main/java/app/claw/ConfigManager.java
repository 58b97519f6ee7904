/*
 * Reads, checks, edits and writes three JSON configuration files kept in a config directory under
 * the runtime home, and stores or deletes named auth values through a command runner. snapshot
 * reads each file into a record with its sorted-key canonical text and its SHA-256 hash.
 * applySnapshot compares each record's object against that canonical text, validates the changed
 * ones, refuses to write anything if a changed file's hash no longer matches on disk, then writes
 * and rereads each changed file. checkStructure bounds every parsed tree before writeJson or
 * validateConfig walks it, and validateConfigDir applies the same checks, plus required sections,
 * to a given home directory.
 */
package app.claw;

import android.content.Context;

import app.dispatch.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager {
    /**
     * Fixed-size list of the three managed files; its order sets the order of snapshot records and
     * of validateConfigDir checks, and each fileName must match a branch in validateConfig or that
     * method throws FLOOFCLAW_CONFIG_FILE_UNKNOWN.
     */
    public static final List<ConfigFileSpec> configFiles = Arrays.asList(
        new ConfigFileSpec(
            "floofclaw_config.json",
            "Gateway & channels",
            "Normal runtime configuration. Changes apply through the normal gateway lifecycle."),
        new ConfigFileSpec(
            "model_profiles.json",
            "Model profiles",
            "Agent profile, provider, model, context, and effort settings."),
        new ConfigFileSpec(
            "llm_registry.json",
            "Provider registry",
            "Provider transports, URLs, auth endpoint names, and local limits."));
    /**
     * Runner used by saveAuth and deleteAuth to issue auth commands.
     */
    public final FloofClawRunner cli;
    public final Context appContext;

    public ConfigManager(Context context) {
        // Keeps the application context rather than the caller's, so a shorter-lived context
        // passed in is not retained by this object.
        appContext = context.getApplicationContext();
        cli = new FloofClawRunner(appContext, true);
    }

    public final NamedItemList snapshot() throws IOException {
        // Runs deployRuntime before any file is read; then, for each spec, the file is read,
        // parsed and bounded, its canonical text rendered and the file hashed. validateConfig is
        // not applied here, so an invalid file is still snapshotted and is only checked once a
        // record for it has been changed.
        RuntimeDeployer.deployRuntime(appContext);
        List<ProfileRecord> snapshots = new ArrayList<>();
        for (ConfigFileSpec spec : configFiles) {
            File file = resolveConfigFile(spec.fileName);
            JSONObject object = parseJson(readFile(file), spec.fileName);
            checkStructure(object, 0, new int[]{0}, spec.fileName);
            StringBuilder canonical = new StringBuilder();
            writeJson(canonical, object);
            snapshots.add(new ProfileRecord(
                spec,
                object,
                canonical.toString(),
                RuntimeDeployer.sha256File(file)));
        }
        return new NamedItemList(snapshots);
    }

    public final FloofClawRunner applySnapshot(
        NamedItemList snapshot) throws IOException {
        if (snapshot == null) {
            throw new IOException("FLOOFCLAW_CONFIG_SNAPSHOT_MISSING");
        }
        List<ProfileRecord> changed = new ArrayList<>();
        // A record counts as changed only when its canonical text differs from item.reference, so
        // reordering keys or reformatting alone is no change; each changed record is validated
        // here, before any file is touched.
        for (ProfileRecord item : (List<ProfileRecord>) snapshot.items) {
            JSONObject object = item.data;
            String sourceName = item.sourceName;
            checkStructure(object, 0, new int[]{0}, sourceName);
            StringBuilder canonical = new StringBuilder();
            writeJson(canonical, object);
            if (!canonical.toString().equals(item.reference)) {
                validateConfig(sourceName, object);
                changed.add(item);
            }
        }
        // With nothing changed, no file is read or written and the result carries an empty list
        // with the flag false.
        if (changed.isEmpty()) {
            return new FloofClawRunner(Collections.emptyList(), false);
        }
        // Second pass, still before any write: each changed file's current hash must equal
        // item.detail, the hash kept with the record, so a file edited on disk since the snapshot
        // aborts the whole apply; the current file must also still parse as JSON.
        for (ProfileRecord item : changed) {
            String sourceName = item.sourceName;
            File file = resolveConfigFile(sourceName);
            String current = RuntimeDeployer.sha256File(file);
            if (!current.equals(item.detail)) {
                throw new IOException("FLOOFCLAW_CONFIG_CONCURRENT_EDIT: " + sourceName);
            }
            parseJson(readFile(file), sourceName);
        }
        List<String> changedFiles = new ArrayList<>();
        for (ProfileRecord item : changed) {
            String sourceName = item.sourceName;
            JSONObject object = item.data;
            File file = resolveConfigFile(sourceName);
            byte[] encoded;
            try {
                // Pretty-printed with two-space indents and a trailing newline; the size cap below
                // equals readFile's 512 KiB limit, so anything written can be read back by
                // readFile.
                encoded = (object.toString(2) + "\n").getBytes(StandardCharsets.UTF_8);
            } catch (JSONException exception) {
                throw new IOException("FLOOFCLAW_CONFIG_ENCODE_FAILED: " + sourceName, exception);
            }
            if (encoded.length > 524_288) {
                throw new IOException("FLOOFCLAW_CONFIG_FILE_TOO_LARGE: " + sourceName);
            }
            RuntimeDeployer.writeBytesDurably(file, encoded);
            // After the write the file is read back, and its canonical form is compared with the
            // in-memory object's, so content on disk that does not round-trip to the same JSON
            // raises FLOOFCLAW_CONFIG_REPARSE_MISMATCH.
            JSONObject reparsed = parseJson(readFile(file), sourceName);
            StringBuilder reparsedCanonical = new StringBuilder();
            writeJson(reparsedCanonical, reparsed);
            StringBuilder expectedCanonical = new StringBuilder();
            writeJson(expectedCanonical, object);
            if (!reparsedCanonical.toString().equals(expectedCanonical.toString())) {
                throw new IOException("FLOOFCLAW_CONFIG_REPARSE_MISMATCH: " + sourceName);
            }
            changedFiles.add(sourceName);
        }
        // Lists the written file names in the order of the changed records, with the flag true.
        return new FloofClawRunner(changedFiles, true);
    }

    public final File resolveConfigFile(String name) throws IOException {
        // Canonicalizing home, root and target resolves '.', '..' and symbolic links, and the
        // target's parent must be exactly the config root, so a name such as 'sub/a.json' or
        // '../a.json' throws FLOOFCLAW_CONFIG_PATH_INVALID.
        File home = RuntimeDeployer.fclawHome(appContext).getCanonicalFile();
        File configRoot = new File(home, "config").getCanonicalFile();
        File file = new File(configRoot, name).getCanonicalFile();
        if (!file.getParentFile().equals(configRoot)) {
            throw new IOException("FLOOFCLAW_CONFIG_PATH_INVALID: " + name);
        }
        return file;
    }

    // Canonical JSON encoding: object keys are written in sorted order.
    public static void writeJson(StringBuilder output, Object value) throws IOException {
        // Output is compact, with no whitespace; for example {"b":1,"a":[true,null]} becomes
        // {"a":[true,null],"b":1}, so equal content in any key order gives the same string, which
        // applySnapshot relies on to detect changes.
        if (value == null || value == JSONObject.NULL) {
            output.append("null");
        } else if (value instanceof Boolean) {
            output.append(value);
        } else if (value instanceof Number) {
            try {
                // numberToString throws for non-finite values such as NaN, which surfaces as
                // FLOOFCLAW_CONFIG_NUMBER_INVALID.
                output.append(JSONObject.numberToString((Number) value));
            } catch (JSONException exception) {
                throw new IOException("FLOOFCLAW_CONFIG_NUMBER_INVALID", exception);
            }
        } else if (value instanceof String) {
            output.append(JSONObject.quote((String) value));
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            output.append('[');
            for (int index = 0; index < array.length(); ++index) {
                if (index > 0) output.append(',');
                writeJson(output, array.opt(index));
            }
            output.append(']');
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // TreeSet orders keys by String natural order, that is by UTF-16 code units, so 'B'
            // sorts before 'a'.
            TreeSet<String> keys = new TreeSet<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            output.append('{');
            boolean first = true;
            for (String key : keys) {
                if (!first) output.append(',');
                first = false;
                output.append(JSONObject.quote(key)).append(':');
                writeJson(output, object.opt(key));
            }
            output.append('}');
        } else {
            throw new IOException("FLOOFCLAW_CONFIG_UNSUPPORTED_VALUE");
        }
    }

    public static String readFile(File file) throws IOException {
        // Directories and absent paths both fail the isFile test.
        if (!file.isFile()) {
            throw new IOException("FLOOFCLAW_CONFIG_FILE_MISSING: " + file.getName());
        }
        // The length is read once and sizes the buffer; capping it at 524_288 bytes (512 KiB) also
        // keeps the int cast in range.
        long length = file.length();
        if (length < 0 || length > 524_288) {
            throw new IOException("FLOOFCLAW_CONFIG_FILE_TOO_LARGE: " + file.getName());
        }
        byte[] bytes = new byte[(int) length];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full; if the
            // file shrank after its length was taken, end of stream arrives early and
            // FILE_TRUNCATED is thrown, while bytes appended after that point are not read.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    throw new IOException("FLOOFCLAW_CONFIG_FILE_TRUNCATED: " + file.getName());
                }
                offset += read;
            }
        }
        // Bytes are decoded as UTF-8; the String constructor replaces malformed sequences rather
        // than failing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static JSONObject parseJson(String text, String sourceName) throws IOException {
        try {
            // Only a top-level JSON object is accepted; any parse error is rethrown as an
            // IOException naming the source file.
            return new JSONObject(text);
        } catch (JSONException exception) {
            throw new IOException("FLOOFCLAW_CONFIG_JSON_INVALID: " + sourceName, exception);
        }
    }

    // Limits nesting depth, total node count, string, array and key sizes.
    public static void checkStructure(
        Object value, int depth, int[] nodeCount, String sourceName) throws IOException {
        // nodeCount is a one-element array shared by every recursive call, so the 2,048 limit
        // covers the whole tree, not one branch; depth is 0 at the root and grows by one per
        // container, so a value 13 levels down fails. For example, {"a":[1,2,3]} counts 1+1+3 = 5
        // nodes with a maximum depth of 2.
        if (depth > 12 || ++nodeCount[0] > 2_048) {
            throw new IOException("FLOOFCLAW_CONFIG_STRUCTURE_TOO_LARGE: " + sourceName);
        }
        if (value == null || value == JSONObject.NULL || value instanceof Boolean
            || value instanceof Number) {
            return;
        }
        if (value instanceof String) {
            // length counts UTF-16 chars, so the 16,384 limit is on chars, not bytes.
            if (((String) value).length() > 16_384) {
                throw new IOException("FLOOFCLAW_CONFIG_STRING_TOO_LARGE: " + sourceName);
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // The 128-element limit is checked before the children are walked, so an oversized
            // array fails without its elements being counted.
            if (array.length() > 128) {
                throw new IOException("FLOOFCLAW_CONFIG_ARRAY_TOO_LARGE: " + sourceName);
            }
            for (int index = 0; index < array.length(); ++index) {
                checkStructure(array.opt(index), depth + 1, nodeCount, sourceName);
            }
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key is bounded at 256 chars before its value is walked; keys themselves do
                // not add to nodeCount.
                if (key.length() > 256) {
                    throw new IOException("FLOOFCLAW_CONFIG_KEY_TOO_LARGE: " + sourceName);
                }
                checkStructure(object.opt(key), depth + 1, nodeCount, sourceName);
            }
            return;
        }
        throw new IOException("FLOOFCLAW_CONFIG_UNSUPPORTED_VALUE: " + sourceName);
    }

    public static void validateConfig(String sourceName, JSONObject object) throws IOException {
        // Each known file name selects its own rules, and most fields are checked only when
        // present, so a file without gateway or channels passes here; validateConfigDir adds those
        // requirements.
        if ("floofclaw_config.json".equals(sourceName)) {
            checkNotBlank("bot_name", object);
            checkNotBlank("default_floop", object);
            JSONObject gateway = object.optJSONObject("gateway");
            if (gateway != null) {
                checkNotBlank("host", gateway);
                if (gateway.has("port")) {
                    Object port = gateway.opt("port");
                    // The port must be a JSON number whose long value lies in 1..65,535, so a
                    // quoted '8080', 0 or 70000 is rejected.
                    if (!(port instanceof Number)
                        || ((Number) port).longValue() < 1
                        || ((Number) port).longValue() > 65_535) {
                        throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: gateway.port");
                    }
                }
            }
            JSONObject channels = object.optJSONObject("channels");
            JSONObject websocket = channels == null ? null : channels.optJSONObject("ws");
            if (websocket != null && websocket.has("path")) {
                String path = websocket.optString("path", "");
                // A present path must begin with '/' and have at most 256 chars; an empty string
                // fails the prefix test.
                if (!path.startsWith("/") || path.length() > 256) {
                    throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: channels.ws.path");
                }
            }
            return;
        }
        if ("model_profiles.json".equals(sourceName)) {
            JSONArray profiles = object.optJSONArray("profiles");
            if (profiles == null) {
                throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: profiles");
            }
            // Ids are compared after trimming, since getRequiredString returns the trimmed value,
            // so ' main' and 'main' count as duplicates.
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < profiles.length(); ++index) {
                JSONObject profile = profiles.optJSONObject(index);
                if (profile == null) {
                    throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: profiles[" + index + "]");
                }
                String id = getRequiredString(profile, "id", "profiles[" + index + "].id");
                getRequiredString(profile, "provider", "profiles[" + index + "].provider");
                getRequiredString(profile, "model", "profiles[" + index + "].model");
                if (!ids.add(id)) {
                    throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: duplicate profile " + id);
                }
                if (profile.has("context_size")) {
                    Object context = profile.opt("context_size");
                    // When present, context_size must be a number of at least 1; zero, negatives
                    // and non-numbers are rejected.
                    if (!(context instanceof Number) || ((Number) context).longValue() < 1) {
                        throw new IOException(
                            "FLOOFCLAW_CONFIG_VALUE_INVALID: profiles[" + index + "].context_size");
                    }
                }
                if (profile.has("effort")) {
                    String effort = profile.optString("effort", "");
                    // effort must match one of the three lowercase words exactly, so 'High' fails.
                    if (!"low".equals(effort)
                        && !"medium".equals(effort)
                        && !"high".equals(effort)) {
                        throw new IOException(
                            "FLOOFCLAW_CONFIG_VALUE_INVALID: profiles[" + index + "].effort");
                    }
                }
            }
            return;
        }
        if ("llm_registry.json".equals(sourceName)) {
            JSONArray providers = object.optJSONArray("providers");
            if (providers == null) {
                throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: providers");
            }
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < providers.length(); ++index) {
                JSONObject provider = providers.optJSONObject(index);
                if (provider == null) {
                    throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: providers[" + index + "]");
                }
                String id = getRequiredString(provider, "id", "providers[" + index + "].id");
                getRequiredString(provider, "kind", "providers[" + index + "].kind");
                if (!ids.add(id)) {
                    throw new IOException(
                        "FLOOFCLAW_CONFIG_VALUE_INVALID: duplicate provider " + id);
                }
                // A present auth_endpoint must pass isValidName, the same rule saveAuth and
                // deleteAuth apply to endpoint names.
                if (provider.has("auth_endpoint")
                    && !isValidName(provider.optString("auth_endpoint", ""))) {
                    throw new IOException("FLOOFCLAW_AUTH_ENDPOINT_INVALID");
                }
                if (provider.has("url")) {
                    String url = provider.optString("url", "");
                    if (!(url.startsWith("http://") || url.startsWith("https://"))
                        || url.length() > 2_048) {
                        throw new IOException(
                            "FLOOFCLAW_CONFIG_VALUE_INVALID: providers[" + index + "].url");
                    }
                }
                // Inside limits only rpm and daily are checked, each a number not below 0 when
                // present; other keys under limits are not checked.
                JSONObject limits = provider.optJSONObject("limits");
                if (limits != null) {
                    checkLimit(limits, "rpm", index);
                    checkLimit(limits, "daily", index);
                }
            }
        } else {
            // Unlike the other two branches, llm_registry.json reaches the end of the method
            // through this if/else, and any other file name is refused.
            throw new IOException("FLOOFCLAW_CONFIG_FILE_UNKNOWN: " + sourceName);
        }
    }

    public static void checkNotBlank(String fieldName, JSONObject object) throws IOException {
        // A missing field passes; a present one fails when its text is empty after trimming. The
        // message always carries the floofclaw_config.json prefix with just the bare field name,
        // so a blank gateway host reports 'host'.
        if (object.has(fieldName) && object.optString(fieldName, "").trim().isEmpty()) {
            throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: floofclaw_config.json:" + fieldName);
        }
    }

    public static void checkLimit(JSONObject limits, String fieldName, int index)
        throws IOException {
        if (limits.has(fieldName)) {
            Object value = limits.opt(fieldName);
            // longValue truncates toward zero, and a limit of 0 is accepted.
            if (!(value instanceof Number) || ((Number) value).longValue() < 0) {
                throw new IOException(
                    "FLOOFCLAW_CONFIG_VALUE_INVALID: providers[" + index + "].limits." + fieldName);
            }
        }
    }

    public static void validateConfigDir(File home) throws IOException {
        // Static and given the home directory as an argument, so it needs no ConfigManager or
        // Context; the first file that fails stops the loop.
        File configDir = new File(home, "config");
        for (ConfigFileSpec spec : configFiles) {
            String sourceName = spec.fileName;
            File file = new File(configDir, sourceName);
            try {
                JSONObject object = parseJson(readFile(file), sourceName);
                checkStructure(object, 0, new int[]{0}, sourceName);
                validateConfig(sourceName, object);
                // Startup additionally requires gateway, channels and channels.ws to be objects,
                // which validateConfig checks only when they are present.
                if ("floofclaw_config.json".equals(sourceName)) {
                    JSONObject gateway = object.optJSONObject("gateway");
                    JSONObject channels = object.optJSONObject("channels");
                    JSONObject websocket = channels == null ? null : channels.optJSONObject("ws");
                    if (gateway == null) {
                        throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: gateway");
                    }
                    if (channels == null) {
                        throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: channels");
                    }
                    if (websocket == null) {
                        throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: channels.ws");
                    }
                }
            } catch (IOException exception) {
                // Every failure in the try, including those just above, is rewrapped with the file
                // name; a blank message is replaced and the detail is capped at 320 chars, so
                // 'FLOOFCLAW_CONFIG_VALUE_INVALID: gateway' becomes
                // 'FLOOFCLAW_START_CONFIG_INVALID: floofclaw_config.json:
                // FLOOFCLAW_CONFIG_VALUE_INVALID: gateway'.
                String detail = exception.getMessage();
                if (detail == null || detail.trim().isEmpty()) {
                    detail = "configuration could not be read";
                }
                if (detail.length() > 320) detail = detail.substring(0, 320);
                throw new IOException(
                    "FLOOFCLAW_START_CONFIG_INVALID: " + sourceName + ": " + detail,
                    exception);
            }
        }
    }

    public final void deleteAuth(
        String endpointName) {
        try {
            // The name is checked before the runner is invoked, so only names accepted by
            // isValidName reach the command arguments.
            if (!isValidName(endpointName)) {
                throw new IOException("FLOOFCLAW_AUTH_ENDPOINT_INVALID");
            }
            // Runs the auth delete command with no standard input; a result whose pos is not 0
            // counts as failure.
            JsonParser result = cli.run(
                Arrays.asList("auth", "delete", endpointName),
                null,
                20L,
                1_048_576);
            if (result.pos != 0) {
                throw new IOException("FLOOFCLAW_AUTH_DELETE_FAILED: " + endpointName);
            }
        } catch (IOException exception) {
            // Propagated without being declared on this method.
            throw sneakyThrow(exception);
        }
    }

    public final void saveAuth(String endpointName, String key) throws IOException {
        if (!isValidName(endpointName)) {
            throw new IOException("FLOOFCLAW_AUTH_ENDPOINT_INVALID");
        }
        // The key goes to the runner as standard input text rather than as a command argument;
        // null is treated as empty and rejected, as is anything over 8,191 chars.
        String text = key == null ? "" : key;
        if (text.isEmpty() || text.length() > 8_191) {
            throw new IOException("FLOOFCLAW_AUTH_VALUE_INVALID");
        }
        // Same command pattern as deleteAuth, but failure here is a declared IOException rather
        // than one rethrown through sneakyThrow.
        JsonParser result = cli.run(
            Arrays.asList("auth", "set-stdin", endpointName),
            text,
            20L,
            1_048_576);
        if (result.pos != 0) {
            throw new IOException("FLOOFCLAW_AUTH_SAVE_FAILED: " + endpointName);
        }
    }

    public static boolean isValidName(String value) {
        // Accepts 1 to 200 chars of letters, digits, '_', '-', '.' and ':'; isLetterOrDigit
        // follows Unicode, so non-ASCII letters pass. For example 'prod:main_1' passes, while 'a
        // b' fails on the space.
        if (value == null || value.isEmpty() || value.length() > 200) return false;
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i);
            if (!Character.isLetterOrDigit(character)
                && character != '_'
                && character != '-'
                && character != '.'
                && character != ':') {
                return false;
            }
        }
        return true;
    }

    public static String getRequiredString(
        JSONObject object, String key, String label) throws IOException {
        // optString with an empty default turns a missing key into an empty string, so absent and
        // blank values both fail; callers receive the trimmed value.
        String value = object.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: " + label);
        }
        return value;
    }

    public static Object copyJsonValue(Object value) throws IOException {
        // Strings, numbers, booleans and null are immutable and returned as they are; objects and
        // arrays are deep-copied by serializing and reparsing, so edits to the copy leave the
        // source unchanged.
        if (value == null || value == JSONObject.NULL || value instanceof String
            || value instanceof Number) {
            return value;
        }
        if (value instanceof Boolean) return value;
        try {
            if (value instanceof JSONObject) return new JSONObject(value.toString());
            if (value instanceof JSONArray) return new JSONArray(value.toString());
        } catch (JSONException exception) {
            throw new IOException("FLOOFCLAW_CONFIG_COPY_FAILED", exception);
        }
        throw new IOException("FLOOFCLAW_CONFIG_UNSUPPORTED_VALUE");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception leaves through a method that
        // does not declare it; the RuntimeException return type lets callers write 'throw
        // sneakyThrow(e)' so the compiler treats that path as ending.
        throw (T) thrown;
    }

}
