/*
 * Downloads app updates from one fixed HTTPS host, checks runtime config maps and sends recorded
 * audio to a speech-to-text endpoint. fetchManifest returns an UpdateManifest, which
 * downloadUpdate takes together with a LocalStateStore. The download resumes a partial file where
 * it can, saves progress to the store as it goes, verifies size and SHA-256, and then moves the
 * file into place. Both network calls go through openSecureConnection, which pins the origin and
 * turns off redirects. The static config helpers work on nested String/Object maps through
 * RuntimeDeployer's converters, and some of them change the map they check.
 */
package com.dalrarix.wishware;

import android.content.Intent;

import app.assets.InstallStatusListener;
import app.claw.RuntimeDeployer;
import app.dispatch.LocalStateStore;
import app.update.StaleReleaseException;
import app.update.UpdateManifest;
import app.update.UpdateState;

import com.dalrarix.wishware.terminal.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Update download, runtime config checks and Whisper transcription helpers.
public final class WishwareRuntime implements InstallStatusListener {
    public final int mode;

    public WishwareRuntime(int mode) {
        this.mode = mode;
    }

    private final void onLaunchNotification(String title, String text, Intent onTap) {}

    private final void onStatus(String message) {}

    private final void onProgress(String message) {}

    private final void onWarning(String message) {}

    private final void onFinished(String message) {}

    @Override
    public void notifyFailed(String message) {
    }

    @Override
    public void notifyLaunch(String pkg, String shortText, Intent tap) {
        if (mode != 0) {
            boolean active = MainActivity.isActive;
        }
    }

    @Override
    public void notifyDone(String summary) {
    }

    public File downloadUpdate(
            UpdateManifest manifest, LocalStateStore store, long fileGeneration, long nowMs)
            throws IOException {
        // The manifest's size and hash are the ground truth for every later check. The stored
        // state's title and detail act as the saved ETag and Last-Modified validators for a
        // resumed request.
        long expected = manifest.apkSizeBytes; String sha = manifest.apkSha256;
        store.cleanStaleArtifacts(); UpdateState old = store.loadState(); String etag = old.title,
        lm = old.detail;
        File pending = new File(store.stateDir, "pending.apk.part"), target = store.pendingApkFile();
        Files.deleteIfExists(target.toPath()); long existing = 0;
        // Resumes only if the saved state (status 4 is the downloading status this method writes)
        // is for the same version and hash, the partial file is non-empty and shorter than
        // expected, its length equals the recorded byte count, and a validator exists for
        // If-Range. In any other case the download starts from zero.
        if ((old.status == 4 || old.status == 10) && old.manifest != null
                && old.manifest.versionCode == manifest.versionCode && old.manifest.apkSha256.equals(sha)
                && pending.isFile() && pending.length() > 0 && pending.length() < expected
                && pending.length() == old.totalBytes && (!etag.isEmpty() || !lm.isEmpty()))
            existing = pending.length();
        if (existing == 0) Files.deleteIfExists(pending.toPath());
        long required; try {
            // Reserves room for the bytes still to fetch, another full copy of the file and a 16
            // MiB margin. For a 100 MiB file with 40 MiB already present: 60 + 100 + 16 = 176 MiB.
            // addExact turns overflow from a huge manifest size into an IOException.
            required = Math.addExact(Math.addExact(expected - existing, expected), 16L << 20);
        } catch (ArithmeticException e) {
            throw new IOException("UPDATE_STORAGE_REQUIREMENT_INVALID", e);
        }
        if (store.stateDir.getUsableSpace() < required)
            throw new IOException("UPDATE_STORAGE_INSUFFICIENT");
        URL url;

        url = new URL(manifest.apkUrl);
        // If-Range makes the server send the whole file with 200 when the validator no longer
        // matches, rather than a range from a different file.
        HttpURLConnection conn = openSecureConnection(url);
        if (existing > 0) {
            conn.setRequestProperty("Range", "bytes=" + existing + "-");
            conn.setRequestProperty("If-Range", !etag.isEmpty() ? etag : lm);
        }
        String newEtag, newLm;
        long downloaded;
        try {
            int code = conn.getResponseCode();
            if (code == 404) throw new StaleReleaseException("UPDATE_APK_STALE_RELEASE_URL");
            URL actual = conn.getURL();
            // Redirects are off, so a redirect shows up as a non-200/206 code. This check also
            // rejects any case where the final URL differs from the request.
            if (actual == null || !url.toExternalForm().equals(actual.toExternalForm()))
                throw new IOException("UPDATE_NETWORK_REDIRECT_FORBIDDEN");
            boolean appending = existing > 0 && code == 206;
            // A 200 reply to a ranged request means the server ignored or refused the range, so
            // the partial file is discarded and the body is written from offset zero.
            if (existing > 0 && code == 200) {
                Files.deleteIfExists(pending.toPath());
                existing = 0;
                appending = false;
            } else if (code != 200 && code != 206)
                throw new IOException("UPDATE_APK_HTTP_" + code);
            // A 206 reply is accepted only when a range was asked for, and its Content-Range must
            // start at the existing length and name the expected total.
            if (appending) checkContentRange(conn, existing, expected);
            else if (code == 206) throw new IOException("UPDATE_APK_UNEXPECTED_PARTIAL_RESPONSE");
            String headerEtag = conn.getHeaderField("ETag");
            // CR and LF are replaced so the value can be stored and sent back in a header later.
            // Values over 256 characters (128 for Last-Modified) are stored as empty, so they can
            // never serve as a resume validator.
            newEtag = headerEtag == null ? ""
                    : headerEtag.replace('\n', ' ').replace('\r', ' ').trim();
            if (newEtag.length() > 256) newEtag = "";
            String headerLm = conn.getHeaderField("Last-Modified");
            newLm = headerLm == null ? ""
                    : headerLm.replace('\n', ' ').replace('\r', ' ').trim();
            if (newLm.length() > 128) newLm = "";
            if (appending) {
                // The stored validator decides which response header must still match.
                boolean validator = !etag.isEmpty() ? etag.equals(newEtag)
                        : (!lm.isEmpty() && lm.equals(newLm));
                // On a validator mismatch, the partial file is deleted and the state is saved with
                // empty validators and zero bytes. The recursive call then finds no partial file
                // and downloads from scratch.
                if (!validator) {
                    Files.deleteIfExists(pending.toPath());
                    store.saveState(new UpdateState(4, manifest,
                            "Server changed; restarting download", nowMs, "", "", 0, -1,
                            fileGeneration));
                    return downloadUpdate(manifest, store, fileGeneration, nowMs);
                }
            } long len = conn.getContentLengthLong();
            // A length of -1 (unknown) is allowed. Otherwise the body must be exactly the
            // remaining bytes: with expected 100 and existing 40, only 60 is accepted.
            if (len >= 0 && len != expected - existing)
                throw new IOException("UPDATE_APK_CONTENT_LENGTH_MISMATCH");
            downloaded = existing;
            store.saveState(new UpdateState(4, manifest, "Downloading update",
                    nowMs, newEtag, newLm, downloaded, -1, fileGeneration));
            // Progress is saved about every 1 MiB, not on every buffer, so the store is written at
            // most once per MiB received.
            long nextReport = downloaded + (1L << 20);
            try (InputStream input = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(pending, appending)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = input.read(buf)) != -1; ) {
                    if (n == 0) continue;
                    downloaded += n;
                    // Stops as soon as the running count passes the manifest size or the fixed 768
                    // MiB ceiling, before the extra bytes reach the file.
                    if (downloaded > expected || downloaded > (768L << 20))
                        throw new IOException("UPDATE_APK_SIZE_BOUNDARY_EXCEEDED");
                    output.write(buf, 0, n);
                    if (downloaded >= nextReport) {
                        output.flush();
                        store.saveState(new UpdateState(4, manifest,
                                "Downloading update", nowMs, newEtag, newLm, downloaded, -1,
                                fileGeneration));
                        nextReport = downloaded + (1L << 20);
                    }
                }
                // Syncs to storage before the size check and hashing, so the file that is verified
                // and moved is on disk.
                output.getFD().sync();
            } catch (IOException e) {
                // Records the file's real length, not the in-memory counter, so the next call's
                // resume check (file length equals recorded bytes) can pass.
                long progress = pending.isFile() ? pending.length() : 0;
                store.saveState(new UpdateState(4, manifest,
                        "Download interrupted; retry will resume", nowMs, newEtag, newLm, progress, -1,
                        fileGeneration)); throw e;
            }
        } finally {
            conn.disconnect();
        }
        // Both the counted bytes and the file length must match, which covers a stream that ended
        // early without an error.
        if (downloaded != expected || pending.length() != expected)
            throw new IOException("UPDATE_APK_TRUNCATED");
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("UPDATE_SHA256_UNAVAILABLE", e);
        }
        try (InputStream input = new FileInputStream(pending)) {
            for (byte[] buf = new byte[64 * 1024]; ; ) {
                final int read = input.read(buf);
                if (read == -1) break;
                digest.update(buf, 0, read);
            }
        } final StringBuilder hex = new StringBuilder(64);
        // Builds lowercase two-digit hex. The comparison is case-sensitive, so the manifest hash
        // must be lowercase to match.
        for (byte value : digest.digest())
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        if (!sha.equals(hex.toString())) {
            Files.deleteIfExists(pending.toPath());
            throw new IOException("UPDATE_APK_SHA256_MISMATCH");
        }
        try {
            // An atomic replace means the target path never holds a partial file. Filesystems that
            // cannot do this fail the update, with no fallback to a copy.
            Files.move(pending.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            throw new IOException("UPDATE_APK_ATOMIC_MOVE_REQUIRED", e);
        }
        // Status 5 with the full byte count marks the file as ready. The validators are kept
        // alongside it.
        store.saveState(new UpdateState(5, manifest, "Update ready to install",
                nowMs, newEtag, newLm, manifest.apkSizeBytes, -1, fileGeneration));
        return target;
    }

    public UpdateManifest fetchManifest() throws IOException {
        // The manifest comes from the same pinned origin that openSecureConnection enforces. Any
        // other host would be rejected there.
        URL url = new URL("https://downloads.vendor.example/wishware/latest.json");
        HttpURLConnection conn = openSecureConnection(url);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("UPDATE_MANIFEST_HTTP_" + code);
            URL actual = conn.getURL();
            if (actual == null || !url.toExternalForm().equals(actual.toExternalForm()))
                throw new IOException("UPDATE_NETWORK_REDIRECT_FORBIDDEN");
            // The declared length is checked first, and the streamed count is checked as well,
            // because the header can be missing (-1) or wrong. Either way the body stays at or
            // below 16384 bytes.
            if (conn.getContentLengthLong() > 16384L)
                throw new IOException("UPDATE_MANIFEST_SIZE_INVALID");
            try (InputStream input = conn.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (output.size() + count > 16384)
                        throw new IOException("UPDATE_MANIFEST_SIZE_INVALID");
                    output.write(buffer, 0, count);
                } return UpdateManifest.parse(output.toByteArray());
            }
        } finally {
            conn.disconnect();
        }
    }

    public HttpURLConnection openSecureConnection(URL url) throws IOException {
        // getPort() is -1 only when the URL has no explicit port, so even the default port written
        // out is rejected. Only https to the one named host gets through.
        if (!"https".equals(url.getProtocol())
                || !"downloads.vendor.example".equals(url.getHost()) || url.getPort() != -1)
            throw new IOException("UPDATE_NETWORK_ORIGIN_INVALID");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a reply that points elsewhere surfaces as its 3xx code
        // instead of pulling content from another origin.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        // Ask for the raw bytes so the size and SHA-256 checks apply to the file as served.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Wishware-Update/1");
        return connection;
    }

    public static void checkContentRange(HttpURLConnection connection, long start, long total)
            throws IOException {
        String actual = connection.getHeaderField("Content-Range");
        // Checks the start offset and total only. For start 40 and total 100, "bytes 40-99/100"
        // passes, and the end value in the middle is not checked.
        String expectedPrefix = "bytes " + start + "-";
        if (actual == null
                || !actual.startsWith(expectedPrefix)
                || !actual.endsWith("/" + total))
            throw new IOException("UPDATE_APK_CONTENT_RANGE_INVALID");
    }

    public String transcribeAudio(File audio, String apiKey) throws IOException {
        // The size limit is checked here and again while streaming, because the file can grow
        // between this check and the upload.
        if (audio == null || !audio.isFile())
            throw new IOException("WHISPER_RECORDING_MISSING");
        if (audio.length() > 12L * 1024L * 1024L)
            throw new IOException("WHISPER_RECORDING_TOO_LARGE");
        // The boundary comes from nanoTime, so it changes per call. It is not checked against the
        // audio bytes.
        String boundary = "WishwareBoundary" + System.nanoTime();

        HttpURLConnection conn = (HttpURLConnection)
                new URL("https://api.groq.com/openai/v1/audio/transcriptions").openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
        conn.setRequestMethod("POST"); conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer ".concat(apiKey));
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
            try (OutputStream os = conn.getOutputStream()) {
                writeFormField(os, boundary, "model", "whisper-large-v3-turbo");
                writeFormField(os, boundary, "response_format", "json");
                writeFilePart(os, boundary, audio);
                // The closing delimiter has a trailing "--" to end the multipart body after the
                // two form fields and the file part.
                os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // Error replies are read through the error stream, which can be null. In that case
            // body stays empty.
            InputStream inputStream = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String body = "";

            if (inputStream != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];

                int total = 0, r;
                while ((r = inputStream.read(buf)) != -1) {
                    total += r;

                    // The response is capped at 64 KiB whether or not the call succeeded. An
                    // oversized body aborts before any JSON parsing.
                    if (total > 64 * 1024) {
                        throw new IOException("WHISPER_RESPONSE_TOO_LARGE");
                    }

                    bytes.write(buf, 0, r);
                }

                body = bytes.toString(StandardCharsets.UTF_8.name());
            }

            // The HTTP code is checked only after the body has been drained, so the connection is
            // fully read before the error is thrown.
            if (code < 200 || code >= 300) {
                throw new IOException("WHISPER_HTTP_" + code);
            }

            try {
                // A missing "text" key, a blank value and a value of only whitespace all end up as
                // WHISPER_TRANSCRIPT_EMPTY.
                String text = new JSONObject(body).optString("text", "").trim();

                if (text.isEmpty()) {
                    throw new IOException("WHISPER_TRANSCRIPT_EMPTY");
                }

                return text;
            } catch (JSONException e) {
                throw new IOException("WHISPER_RESPONSE_INVALID", e);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes one multipart text part: the boundary line, a Content-Disposition header, a blank
     * line, the UTF-8 value and a closing CRLF. The name and value are not escaped.
     */
    public static void writeFormField(OutputStream os, String boundary, String name, String value)
            throws IOException {
        os.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        os.write(value.getBytes(StandardCharsets.UTF_8));
        os.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The filename and content type are fixed whatever the real file is. The CRLF after the bytes
     * separates this part from the next boundary line.
     */
    public static void writeFilePart(OutputStream os, String boundary, File audio) throws IOException {
        os.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(("Content-Disposition: form-data; name=\"file\"; "
                + "filename=\"wishware.m4a\"\r\n").getBytes(StandardCharsets.UTF_8));
        os.write("Content-Type: audio/mp4\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        byte[] buf = new byte[8192];
        long total = 0L;

        try (FileInputStream in = new FileInputStream(audio)) {
            for (int r; (r = in.read(buf)) != -1; ) {
                total += r;
                // Counts the bytes actually read, so a file that grew past 12 MiB after the
                // caller's check still stops mid-upload. By then, part of the request has already
                // been written.
                if (total > 12L * 1024L * 1024L)
                    throw new IOException("WHISPER_RECORDING_TOO_LARGE");
                os.write(buf, 0, r);
            }
        }

        os.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Changes the map as it checks it: the gateway port is rewritten and the ws channel is forced
     * on. Callers should therefore serialize the map only after this returns.
     */
    public static void validateConfig(Map<String, Object> config) throws IOException {
        // Rejects configs whose managed values differ, pins the gateway port and keeps
        // external channels disabled.
        requireManagedValue(config, "bot_name", "Nix");
        requireManagedValue(config, "default_floop", "wishware");
        Map<String, Object> gw = RuntimeDeployer.asObject(config.get("gateway"), "gateway");
        requireManagedValue(gw, "host", "127.0.0.1");
        long deliveredGatewayPort = RuntimeDeployer.asLong(gw.get("port"), "gateway.port");
        // Both 41014 and 41004 are accepted. Either way, the port is then stored as GATEWAY_PORT,
        // so 41004 comes out as 41014.
        if (deliveredGatewayPort != GATEWAY_PORT && deliveredGatewayPort != 41004L) {
            throw new IOException("RUNTIME_CONFIG_GATEWAY_INVALID");
        }
        gw.put("port", GATEWAY_PORT);
        Map<String, Object> ch = RuntimeDeployer.asObject(config.get("channels"), "channels");
        Map<String, Object> ws = RuntimeDeployer.asObject(ch.get("ws"), "channels.ws");
        // The value goes through asBoolean only for its conversion check. The result is ignored,
        // and the flag is then set to true.
        RuntimeDeployer.asBoolean(ws.get("enabled"), "channels.ws.enabled");
        ws.put("enabled", true);
        requireManagedValue(ws, "path", "/v1/fchat");
        // The irc and discord sections are read through asObject, and each one's enabled flag must
        // convert to false.
        requireChannelDisabled(ch, "irc"); requireChannelDisabled(ch, "discord");
    }

    public static void requireChannelDisabled(Map<String, Object> channels, String id) throws IOException {
        Map<String, Object> channel = RuntimeDeployer.asObject(channels.get(id), "channels.".concat(id));
        // The label passed to asBoolean names the full dotted key, such as channels.irc.enabled.
        if (RuntimeDeployer.asBoolean(channel.get("enabled"), "channels." + id + ".enabled"))
            throw new IOException("RUNTIME_CONFIG_EXTERNAL_CHANNEL_ENABLED");
    }

    public static void requireManagedValue(Map<String, Object> object, String key, String expected)
            throws IOException {
        // Calling equals on the expected string means a null from asString simply fails to match.
        if (!expected.equals(RuntimeDeployer.asString(object.get(key), key)))
            throw new IOException("RUNTIME_CONFIG_MANAGED_VALUE_INVALID");
    }

    public static byte[] readConfigBytes(File file) throws IOException {
        // The size is checked before reading so that empty or oversized files are rejected early.
        // It also bounds the int cast used for the buffer's initial capacity, at most 262144.
        long length = Files.size(file.toPath());
        if (length <= 0 || length > MAX_CONFIG_BYTES)
            throw new IOException("RUNTIME_CONFIG_TOO_LARGE");
        // NOFOLLOW_LINKS makes the open fail when the path itself is a symbolic link, rather than
        // reading the link's target.
        try (SeekableByteChannel channel = Files.newByteChannel(file.toPath(),
                Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS));
             InputStream input = Channels.newInputStream(channel);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) length)) {
            byte[] buffer = new byte[8192]; int total = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                total += count;
                // The count is checked again while reading, because the file can grow after
                // Files.size returned.
                if (total > MAX_CONFIG_BYTES) throw new IOException("RUNTIME_CONFIG_TOO_LARGE");
                output.write(buffer, 0, count);
            } return output.toByteArray();
        }
    }

    public static void bindProjectRoot(Map<String, Object> config, File root) throws IOException {
        // childObject creates the section if it is missing. This overwrites any existing
        // allowed_project_root with the absolute path, which is not canonicalized here.
        Map<String, Object> codex = childObject(config, "manage_blackwall_codex");
        codex.put("allowed_project_root", root.getAbsolutePath());
    }

    public static File requireCanonicalDirectory(File candidate, String error) throws IOException {
        // The path must be absolute, must not be a symbolic link, and must be a directory when
        // checked without following links.
        if (candidate == null || !candidate.isAbsolute() || Files.isSymbolicLink(candidate.toPath())
                || !Files.isDirectory(candidate.toPath(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException(error);
        // Canonicalizing resolves links in parent components. The result is checked again so the
        // returned path is itself a directory that is not a symbolic link.
        File canonical = candidate.getCanonicalFile();
        if (!canonical.isDirectory() || Files.isSymbolicLink(canonical.toPath()))
            throw new IOException(error); return canonical;
    }

    public static Map<String, Object> childObject(Map<String, Object> config, String key)
            throws IOException {
        Object raw = config.get(key);
        // An existing value must convert through asObject. A missing key gets a new
        // insertion-ordered map put into config, so later writes to it show up in config.
        if (raw != null) return RuntimeDeployer.asObject(raw, key);
        LinkedHashMap<String, Object> section = new LinkedHashMap<>(); config.put(key, section);
        return section;
    }

    /**
     * The only gateway port written back by validateConfig.
     */
    static final long GATEWAY_PORT = 41014L;
    /**
     * 256 KiB limit applied by readConfigBytes both before and during the read.
     */
    static final long MAX_CONFIG_BYTES = 256L * 1024L;
}
