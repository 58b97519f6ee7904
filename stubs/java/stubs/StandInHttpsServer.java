/*
 * Stand-in for the outside HTTPS servers that the app calls: sign-in (login.example), balance
 * (balance.example), analytics (telemetry.example), update downloads (downloads.vendor.example)
 * and transcription (api.groq.com). One JDK HttpsServer on 127.0.0.1:443 serves them all and tells
 * them apart by the Host header; the JVM maps those names to 127.0.0.1 (jdk.net.hosts.file) and
 * trusts the certificate in the key store. Each part is written from the app's callers and works
 * on what it is sent; nothing is a fixed answer.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every refusal, from api.groq.com as from the other hosts, is answered by handle() with a flat
 * {"error":"code"} body, whereas the real Groq API wraps its errors in an error object that
 * carries a message, a type and a code.
 */
public final class StandInHttpsServer implements HttpHandler {
    private static final String CLIENT_ID = "wishware";
    private static final String CALLBACK_URI = "wishware://auth/callback";
    private static final String JSON = "application/json";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** Mana balance and today's spending that balance.example reports; 0 means unpaid. Only tests change them. */
    public volatile long balance = 0;
    public volatile long spentToday = 0;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File updateFolder;
    private final SecureRandom random = new SecureRandom();
    /** Login codes issued and not yet exchanged, each with the PKCE challenge it was issued for. */
    private final Map<String, String> loginCodes = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final List<String> analyticsEvents = new CopyOnWriteArrayList<>();

    private StandInHttpsServer(HttpsServer server, ExecutorService executor, File updateFolder) {
        this.server = server;
        this.executor = executor;
        this.updateFolder = updateFolder;
    }

    /** Loads the PKCS12 key store (key and certificate for every host name) and serves on 127.0.0.1:443. */
    public static StandInHttpsServer start(File keyStore, char[] password, File updateFolder)
            throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, new SecureRandom());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-https");
            thread.setDaemon(true);
            return thread;
        });
        StandInHttpsServer standIn = new StandInHttpsServer(server, executor, updateFolder);
        server.createContext("/", standIn);
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The analytics lines accepted so far, in the order they came. */
    public List<String> analyticsEvents() {
        return List.copyOf(analyticsEvents);
    }

    /** Issues an access token that balance.example accepts, as the code exchange does. */
    public String issueAccessToken() {
        String token = "mw_" + randomToken();
        accessTokens.add(token);
        return token;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
            switch (host) {
                case "login.example": signIn(exchange, route); break;
                case "balance.example": balance(exchange, route); break;
                case "telemetry.example": analytics(exchange, route); break;
                case "downloads.vendor.example": update(exchange, route); break;
                case "api.groq.com": transcription(exchange, route); break;
                default: throw new Refusal(421, "unknown_host");
            }
        } catch (Refusal refusal) {
            reply(exchange, refusal.status, JSON, "{\"error\":\"" + refusal.getMessage() + "\"}");
        } finally {
            exchange.close();
        }
    }

    // Stand-in for the sign-in server (login.example): the browser login answers with the redirect
    // to the app's callback carrying a one-time code and the given state; the exchange checks the
    // PKCE verifier against the challenge of that code and issues an access token.
    private void signIn(HttpExchange exchange, String route) throws IOException {
        if (route.equals("GET /auth/login")) {
            Map<String, String> query = query(exchange.getRequestURI());
            String challenge = query.get("code_challenge");
            String state = query.get("state");
            if (!CLIENT_ID.equals(query.get("client_id")) || !CALLBACK_URI.equals(query.get("redirect_uri"))
                    || !"S256".equals(query.get("code_challenge_method"))
                    || challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")
                    || state == null || state.isEmpty()) {
                throw new Refusal(400, "invalid_request");
            }
            String code = "mwc_" + randomToken();
            loginCodes.put(code, challenge);
            exchange.getResponseHeaders().set("Location", CALLBACK_URI + "?code=" + code
                    + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
            reply(exchange, 302, "text/plain", "");
        } else if (route.equals("POST /auth/exchange")) {
            Map<String, Object> body = parseFlatJson(new String(readBody(exchange, 16384), StandardCharsets.UTF_8));
            Object code = body.get("code");
            Object verifier = body.get("code_verifier");
            String challenge = code instanceof String ? loginCodes.remove(code) : null;
            if (challenge == null || !(verifier instanceof String)
                    || !challenge.equals(base64Url(sha256(((String) verifier).getBytes(StandardCharsets.US_ASCII))))
                    || !CLIENT_ID.equals(body.get("client_id")) || !CALLBACK_URI.equals(body.get("redirect_uri"))) {
                throw new Refusal(400, "invalid_grant");
            }
            byte[] accountId = new byte[12];
            random.nextBytes(accountId);
            reply(exchange, 200, JSON, "{\"token_type\":\"Bearer\",\"access_token\":\"" + issueAccessToken()
                    + "\",\"flooflytics_id\":\"fl_" + HexFormat.of().formatHex(accountId) + "\"}");
        } else {
            throw new Refusal(404, "not_found");
        }
    }

    // Stand-in for the billing server (balance.example): the balance of a token that the sign-in
    // stand-in issued, unpaid (0 mana) unless a test sets balance; 401 for any other token.
    private void balance(HttpExchange exchange, String route) throws IOException {
        if (!route.equals("GET /balance")) throw new Refusal(404, "not_found");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !accessTokens.contains(authorization.substring(7))) {
            throw new Refusal(401, "unauthorized");
        }
        ZoneOffset offset;
        try {
            offset = ZoneOffset.ofTotalSeconds(
                    Math.multiplyExact(Integer.parseInt(query(exchange.getRequestURI()).get("utc_offset_minutes")), 60));
        } catch (RuntimeException invalid) {
            throw new Refusal(400, "invalid_utc_offset");
        }
        reply(exchange, 200, JSON, "{\"balance\":" + balance + ",\"spent_today\":" + spentToday
                + ",\"usage_day\":\"" + LocalDate.now(offset) + "\"}");
    }

    // Stand-in for the analytics server (telemetry.example): accepts one event line per POST in
    // the form EventQueue writes it, keeps it for analyticsEvents(), and refuses anything else.
    private void analytics(HttpExchange exchange, String route) throws IOException {
        if (!route.equals("POST /v1/analytics")) throw new Refusal(404, "not_found");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String line = new String(readBody(exchange, 4096), StandardCharsets.UTF_8);
        if (!contentType.startsWith(JSON) || line.indexOf('\n') >= 0) throw new Refusal(400, "malformed_batch");
        Map<String, Object> event = parseFlatJson(line);
        Object data = event.get("data");
        boolean valid = Set.of("timestamp", "id", "action", "data", "test").containsAll(event.keySet())
                && matches(event.get("timestamp"), "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
                && matches(event.get("id"), "fl_[A-Za-z0-9]{10,64}|anon_[0-9a-f-]{36}")
                && matches(event.get("action"), "[a-z][a-z0-9_.]{0,63}")
                && data instanceof String && ((String) data).getBytes(StandardCharsets.UTF_8).length <= 128
                && (!event.containsKey("test") || Boolean.TRUE.equals(event.get("test")));
        if (!valid) throw new Refusal(400, "malformed_batch");
        analyticsEvents.add(line);
        reply(exchange, 200, JSON, "{\"accepted\":1}");
    }

    // Stand-in for the update server (downloads.vendor.example): serves wishware/latest.json from
    // the update folder and the one APK that its apk_url names (the same path under that folder),
    // with ETag, Last-Modified, exact Content-Length and Range/If-Range resume; other paths 404.
    private void update(HttpExchange exchange, String route) throws IOException {
        File manifest = new File(updateFolder, "wishware/latest.json");
        if (route.equals("GET /wishware/latest.json")) {
            sendFile(exchange, manifest, JSON);
            return;
        }
        String apkPath = null;
        if (manifest.isFile()) {
            Object apkUrl = parseFlatJson(Files.readString(manifest.toPath())).get("apk_url");
            if (apkUrl instanceof String) apkPath = URI.create((String) apkUrl).getRawPath();
        }
        if (apkPath == null || !route.equals("GET " + apkPath)) throw new Refusal(404, "not_found");
        sendFile(exchange, new File(updateFolder, apkPath.substring(1)), "application/vnd.android.package-archive");
    }

    // Stand-in for the transcription API (api.groq.com): takes the multipart upload and answers a
    // text computed from the audio bytes it got (their count and SHA-256), not recognised speech.
    private void transcription(HttpExchange exchange, String route) throws IOException {
        if (!route.equals("POST /openai/v1/audio/transcriptions")) throw new Refusal(404, "not_found");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any key that has the shape gsk_ followed by 4 to 508 non-space characters is accepted
        // here, while the real Groq API checks that the key exists and is valid.
        if (authorization == null || !authorization.matches("Bearer gsk_[^\\s]{4,508}")) {
            throw new Refusal(401, "invalid_api_key");
        }
        Matcher boundary = Pattern.compile("multipart/form-data; *boundary=([^;\\s]+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.matches()) throw new Refusal(400, "multipart_expected");
        String body = new String(readBody(exchange, 13 << 20), StandardCharsets.ISO_8859_1);
        String[] pieces = body.split(Pattern.quote("--" + boundary.group(1)), -1);
        if (pieces.length < 3 || !pieces[0].isEmpty() || !pieces[pieces.length - 1].startsWith("--")) {
            throw new Refusal(400, "multipart_malformed");
        }
        Map<String, String> parts = new HashMap<>();
        for (int index = 1; index < pieces.length - 1; index++) {
            String piece = pieces[index];
            int headerEnd = piece.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headerEnd < 0 ? "" : piece.substring(0, headerEnd));
            if (!piece.startsWith("\r\n") || !piece.endsWith("\r\n") || !name.find()) {
                throw new Refusal(400, "multipart_malformed");
            }
            parts.put(name.group(1), piece.substring(headerEnd + 4, Math.max(headerEnd + 4, piece.length() - 2)));
        }
        // Parts other than file, model and response_format, such as language, prompt or
        // temperature, are collected into parts but never used here, while the real endpoint
        // applies them to the transcription.
        String audio = parts.get("file");
        // Only the model whisper-large-v3-turbo with response_format json passes, and
        // response_format must be sent. The real Groq endpoint also takes other Whisper models,
        // uses json when response_format is left out, and offers text and verbose_json as well.
        if (!"whisper-large-v3-turbo".equals(parts.get("model")) || !"json".equals(parts.get("response_format"))
                || audio == null || audio.isEmpty()) {
            throw new Refusal(400, "invalid_request");
        }
        byte[] audioBytes = audio.getBytes(StandardCharsets.ISO_8859_1);
        reply(exchange, 200, JSON, "{\"text\":\"Heard " + audioBytes.length + " bytes of audio, SHA-256 "
                + HexFormat.of().formatHex(sha256(audioBytes)).substring(0, 16) + ".\"}");
    }

    private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        if (!file.isFile()) throw new Refusal(404, "not_found");
        long size = file.length();
        String etag = "\"" + Long.toHexString(size) + "-" + Long.toHexString(file.lastModified()) + "\"";
        String lastModified = HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified()));
        Headers request = exchange.getRequestHeaders();
        Headers response = exchange.getResponseHeaders();
        response.set("Content-Type", contentType);
        response.set("ETag", etag);
        response.set("Last-Modified", lastModified);
        response.set("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=([0-9]{1,18})-").matcher(String.valueOf(request.getFirst("Range")));
        String ifRange = request.getFirst("If-Range");
        boolean partial = range.matches() && (ifRange == null || ifRange.equals(etag) || ifRange.equals(lastModified));
        long start = partial ? Long.parseLong(range.group(1)) : 0;
        if (partial && start >= size) {
            response.set("Content-Range", "bytes */" + size);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (partial) response.set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        exchange.sendResponseHeaders(partial ? 206 : 200, size == start ? -1 : size - start);
        try (InputStream input = new FileInputStream(file); OutputStream output = exchange.getResponseBody()) {
            input.skipNBytes(start);
            input.transferTo(output);
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
    }

    private static byte[] readBody(HttpExchange exchange, int limit) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readNBytes(limit + 1);
            if (body.length > limit) throw new Refusal(413, "too_large");
            return body;
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() == null) return values;
        for (String pair : uri.getRawQuery().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /**
     * Parses a JSON object whose values are strings, numbers, booleans or null (the only shapes
     * the app sends here and the update manifest has); anything else is a 400.
     */
    static Map<String, Object> parseFlatJson(String text) {
        Matcher token = Pattern.compile("\\s*(?:([{}:,])|\"((?:[^\"\\\\\\x00-\\x1f]++|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*+)\""
                + "|(-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?)|(true|false|null))").matcher(text);
        Map<String, Object> object = new LinkedHashMap<>();
        int position = 0;
        int step = 0;
        String key = null;
        // Steps cycle through: "{", key, ":", value, then "," (back to key) or "}".
        while (position < text.length() && token.find(position) && token.start() == position) {
            position = token.end();
            String punctuation = token.group(1);
            Object value = token.group(2) != null ? unescape(token.group(2))
                    : token.group(3) != null ? (Object) Double.valueOf(token.group(3))
                    : token.group(4) == null || token.group(4).equals("null") ? null : Boolean.valueOf(token.group(4));
            if (step == 0 && "{".equals(punctuation)) step = 1;
            else if (step == 1 && token.group(2) != null && !object.containsKey(value)) {
                key = (String) value;
                step = 2;
            }
            else if (step == 1 && "}".equals(punctuation) && object.isEmpty()) step = 5;
            else if (step == 2 && ":".equals(punctuation)) step = 3;
            else if (step == 3 && punctuation == null) { object.put(key, value); step = 4; }
            else if (step == 4 && ",".equals(punctuation)) step = 1;
            else if (step == 4 && "}".equals(punctuation)) step = 5;
            else throw new Refusal(400, "malformed_json");
        }
        if (step != 5 || !text.substring(position).isBlank()) throw new Refusal(400, "malformed_json");
        return object;
    }

    private static String unescape(String escaped) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < escaped.length(); index++) {
            char character = escaped.charAt(index);
            if (character != '\\') {
                builder.append(character);
                continue;
            }
            char kind = escaped.charAt(++index);
            if (kind == 'u') {
                builder.append((char) Integer.parseInt(escaped.substring(index + 1, index + 5), 16));
                index += 4;
            } else {
                builder.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(kind)));
            }
        }
        return builder.toString();
    }

    private static boolean matches(Object value, String pattern) {
        return value instanceof String && ((String) value).matches(pattern);
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** A refused request: the status and error code that handle() answers with. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
