/*
 * Manages the key for the balance service and queries that service with it. The key lives in a
 * file under the runtime home; readCredential reads it, saveCredential writes it through
 * ConfigManager and then starts or restarts the supervisor, and clearCredentials removes it.
 * fetchBalance sends the key as a bearer token, parses the JSON reply into a BalanceSnapshot and
 * records in a preferences flag whether the balance is under 200, which usesAlviliaRoute later
 * combines with the session's route setting. Failures surface as IOExceptions carrying fixed
 * message codes, such as the one isSignInExpired matches.
 */
package app.alvilia;

import android.content.Context;

import com.dalrarix.wishware.ClawSupervisorService;

import app.claw.RuntimeDeployer;
import app.claw.ConfigManager;
import app.claw.LifecycleAction;
import app.claw.GatewayManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlviliaClient {
    private static final String PROFILE_PREFS = "wishware_alvilia_profile";
    private static final String KEY_BELOW_BUILD_RESERVE = "below_build_reserve";
    private static final String BASE_URL = "https://balance.example";

    /**
     * Holds the application context rather than the one passed in.
     */
    public final Context context;

    public AlviliaClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Any read failure, including a rejected credential file, counts as having no valid key
     * instead of propagating.
     */
    public boolean hasValidKey() {
        try {
            return isValidKey(readCredential());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * True only when both hold: the session file names the alvilia route, and the last successful
     * fetchBalance saw a balance under 200; a missing flag reads as false.
     */
    public boolean usesAlviliaRoute() {
        File session = new File(context.getFilesDir(), "home/sessions/codex.json");
        boolean alviliaRoute = false;
        // The session is read only if it is a regular, non-symlinked file of 1 byte to 64 KiB;
        // otherwise, or on unreadable or malformed JSON, the route counts as not selected.
        if (session.isFile()
                && !Files.isSymbolicLink(session.toPath())
                && session.length() > 0
                && session.length() <= 64 * 1024) {
            try {
                JSONObject object = new JSONObject(new String(
                        Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8));
                alviliaRoute = "alvilia".equals(object.optString("codexProviderRoute"));
            } catch (IOException | JSONException ignored) {
                alviliaRoute = false;
            }
        }
        return alviliaRoute
                && context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
                        .getBoolean(KEY_BELOW_BUILD_RESERVE, false);
    }

    /**
     * Matches by exact message, so only the exception fetchBalance throws on HTTP 401 is
     * recognized; a null argument gives false.
     */
    public static boolean isSignInExpired(IOException exception) {
        return exception != null && "ALVILIA_SIGN_IN_EXPIRED".equals(exception.getMessage());
    }

    /**
     * Accepts values starting with mw_, 32 to 256 characters long counting the prefix, with no
     * whitespace or control character anywhere.
     */
    public static boolean isValidKey(String value) {
        if (value == null
                || !value.startsWith("mw_")
                || value.length() < 32
                || value.length() > 256) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isWhitespace(character) || Character.isISOControl(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the trimmed file contents. A missing file is not an error and yields a value
     * isValidKey rejects; a symlink, non-regular file, empty file or file over 512 bytes throws.
     */
    public String readCredential() throws IOException {
        File credentialFile = new File(RuntimeDeployer.fclawHome(context), "secrets/endpoint:openai_key");
        if (!credentialFile.exists()) return "";
        if (Files.isSymbolicLink(credentialFile.toPath())
                || !Files.isRegularFile(credentialFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("ALVILIA_CREDENTIAL_FILE_INVALID");
        }
        long fileSize = credentialFile.length();
        if (fileSize <= 0 || fileSize > 512) {
            throw new IOException("ALVILIA_CREDENTIAL_FILE_INVALID");
        }
        // The size is at most 512 here, so the int cast cannot overflow.
        byte[] credentialBytes = new byte[(int) fileSize];
        try (FileInputStream input = new FileInputStream(credentialFile)) {
            int offset = 0;
            // read may return fewer bytes than asked, so this loops until the buffer fills;
            // reaching end of stream first means fewer bytes exist than length reported, and the
            // file is treated as invalid.
            while (offset < credentialBytes.length) {
                int read = input.read(credentialBytes, offset, credentialBytes.length - offset);
                if (read < 0) {
                    throw new IOException("ALVILIA_CREDENTIAL_FILE_INVALID");
                }
                offset += read;
            }
        }
        return new String(credentialBytes, StandardCharsets.UTF_8).trim();
    }

    /**
     * Validates the trimmed key, deploys the runtime, writes the key and reprovisions model
     * profiles, then starts or restarts the supervisor.
     */
    public void saveCredential(String credential) throws IOException {
        String key = credential.trim();
        if (!isValidKey(key)) throw new IOException("ALVILIA_CREDENTIAL_INVALID");
        RuntimeDeployer.deployRuntime(context);
        ConfigManager endpointConfig = new ConfigManager(context);
        // Captured before writing so that a failed provisioning step can restore it.
        String previousCredential = readCredential();
        boolean replaceAttempted = false;
        IOException failure = null;
        try {
            endpointConfig.saveAuth("openai_key", key);
            // Set only after saveAuth succeeds: if saveAuth itself throws, nothing was replaced
            // and no rollback runs; if provisioning fails, the previous key is written back, or
            // the entry deleted when the previous value is not a valid key, and profiles are
            // provisioned again.
            replaceAttempted = true;
            RuntimeDeployer.provisionModelProfiles(RuntimeDeployer.fclawHome(context));
        } catch (IOException replaceFailure) {
            failure = replaceFailure;
            if (replaceAttempted) {
                try {
                    if (isValidKey(previousCredential)) {
                        endpointConfig.saveAuth("openai_key", previousCredential);
                    } else {
                        endpointConfig.deleteAuth("openai_key");
                    }
                    RuntimeDeployer.provisionModelProfiles(RuntimeDeployer.fclawHome(context));
                } catch (IOException rollbackFailure) {
                    // The original failure is rethrown with any rollback error attached to it.
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        }
        LifecycleAction action = LifecycleAction.START;
        try {
            // RESTART when the gateway reports running, START otherwise, including when the status
            // query fails.
            if (new GatewayManager(context, true).fetchStatus().running) action = LifecycleAction.RESTART;
        } catch (IOException ignored) {
            // Falls back to START.
        }
        try {
            ClawSupervisorService.sendCommand(context, action);
        } catch (Exception ignored) {
            // The credential stays saved if the service command fails.
        }
    }

    public BalanceSnapshot fetchBalance() throws IOException {
        String key = readCredential();
        // Fails with ALVILIA_SIGN_IN_REQUIRED before any network call when no valid key is
        // stored.
        if (!isValidKey(key)) throw new IOException("ALVILIA_SIGN_IN_REQUIRED");
        int offsetSeconds = ZoneId.systemDefault()
                .getRules()
                .getOffset(Instant.now())
                .getTotalSeconds();
        // Sends the device's current UTC offset in whole minutes: +5:30 is 19800 seconds and sends
        // 330, and -5:00 sends -300.
        String endpoint = BASE_URL + "/balance?utc_offset_minutes=" + (offsetSeconds / 60);
        endpoint = RuntimeDeployer.appendTestTrafficQuery(context.getApplicationContext().getFilesDir(), endpoint);
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // With redirects off, a 3xx reply is not followed and ends in the non-200 branch as
        // ALVILIA_BALANCE_FAILED.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + key);
        int statusCode = connection.getResponseCode();
        // A 401 drains the error body, deletes the stored key and throws ALVILIA_SIGN_IN_EXPIRED;
        // a cleanup failure is attached as suppressed so it does not replace that code.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                try {
                    readLimitedBody(errorStream);
                } catch (IOException ignored) {
                    // The drained body is discarded.
                }
            }
            connection.disconnect();
            IOException expired = new IOException("ALVILIA_SIGN_IN_EXPIRED");
            try {
                clearCredentials();
            } catch (IOException cleanupFailure) {
                expired.addSuppressed(cleanupFailure);
            }
            throw expired;
        }
        // Any other non-200 status drains the error body the same way and throws
        // ALVILIA_BALANCE_FAILED.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                try {
                    readLimitedBody(errorStream);
                } catch (IOException ignored) {
                    // The drained body is discarded.
                }
            }
            connection.disconnect();
            throw new IOException("ALVILIA_BALANCE_FAILED");
        }
        String body;
        try {
            body = new String(readLimitedBody(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        try {
            JSONObject object = new JSONObject(body);
            Object balanceValue = object.opt("balance");
            // Both amounts must be JSON numbers, not strings, and non-negative; longValue drops
            // any fraction, so 12.9 becomes 12.
            if (!(balanceValue instanceof Number)) throw new IOException("ALVILIA_BALANCE_INVALID");
            long balance = ((Number) balanceValue).longValue();
            if (balance < 0) throw new IOException("ALVILIA_BALANCE_INVALID");
            Object spentTodayValue = object.opt("spent_today");
            if (!(spentTodayValue instanceof Number)) throw new IOException("ALVILIA_BALANCE_INVALID");
            long spentToday = ((Number) spentTodayValue).longValue();
            if (spentToday < 0) throw new IOException("ALVILIA_BALANCE_INVALID");
            String usageDay = object.optString("usage_day", "");
            // Only the digit layout of usage_day is checked, not whether it is a real calendar
            // date.
            if (!usageDay.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IOException("ALVILIA_BALANCE_INVALID");
            // The flag is written only after every field validates, so a rejected reply leaves the
            // previous value in place.
            context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_BELOW_BUILD_RESERVE, balance < 200)
                    .apply();
            return new BalanceSnapshot(balance, spentToday, usageDay);
        } catch (JSONException malformed) {
            throw new IOException("ALVILIA_BALANCE_INVALID", malformed);
        }
    }

    /**
     * Reads the whole stream into memory under a 16 KiB ceiling and closes it on every path.
     * Example: four full 4096-byte reads reach exactly 16384 bytes, which is allowed; any further
     * byte throws ALVILIA_RESPONSE_TOO_LARGE.
     */
    public static byte[] readLimitedBody(InputStream input) throws IOException {
        try (InputStream response = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] block = new byte[4096];
            while (true) {
                int read = response.read(block);
                if (read < 0) break;
                // A zero-length read is skipped rather than taken as end of stream.
                if (read == 0) continue;
                if (buffer.size() + read > 16 * 1024) {
                    throw new IOException("ALVILIA_RESPONSE_TOO_LARGE");
                }
                buffer.write(block, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Removes the key and the alvilia secret file, restarts a running gateway and clears the
     * profile preferences, attempting every step even after an earlier one fails; the first
     * failure is thrown only at the end, with later ones attached as suppressed.
     */
    public void clearCredentials() throws IOException {
        IOException failure = null;
        try {
            new ConfigManager(context).deleteAuth("openai_key");
        } catch (Exception endpointStoreFailure) {
            // deleteAuth throws its IOException undeclared, so it is caught as Exception.
            failure = endpointStoreFailure instanceof IOException
                    ? (IOException) endpointStoreFailure : new IOException(endpointStoreFailure);
            // If the config store cannot delete the key, deleting its file directly counts as
            // success and clears the recorded failure.
            try {
                Files.deleteIfExists(new File(RuntimeDeployer.fclawHome(context), "secrets/endpoint:openai_key").toPath());
                // Removing the file directly stands in for the failed store deletion.
                failure = null;
            } catch (IOException legacyFailure) {
                failure.addSuppressed(legacyFailure);
            }
        }
        try {
            Files.deleteIfExists(new File(RuntimeDeployer.fclawHome(context), "secrets/endpoint:alvilia").toPath());
        } catch (IOException removalFailure) {
            if (failure == null) {
                failure = removalFailure;
            } else {
                failure.addSuppressed(removalFailure);
            }
        }
        try {
            if (new GatewayManager(context, true).fetchStatus().running) {
                ClawSupervisorService.sendCommand(context, LifecycleAction.RESTART);
            }
        } catch (Exception ignored) {
            // The gateway restart is best effort.
        }
        // Clearing the profile preferences also resets the below-reserve flag, so
        // usesAlviliaRoute returns false afterwards.
        context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        if (failure != null) throw failure;
    }

}
