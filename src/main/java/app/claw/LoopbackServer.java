package app.claw;

import android.content.Context;

import app.dispatch.ActionRunnable;
import app.dispatch.JsonParser;
import app.dispatch.TaskRunnable;

import com.dalrarix.wishware.ClawToolActivity;
import com.dalrarix.wishware.ClawToolTask;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

// Serves bundled projections and assets over loopback
public final class LoopbackServer implements Closeable {
    /**
     * The application context is kept, so the server holds no reference to a single activity.
     */
    public final Context context;
    /**
     * May be null; when set it is cast to ClawToolActivity, so any other MessageLogger throws
     * ClassCastException once a projection is requested.
     */
    public final MessageLogger host;
    public final FloofClawRunner runner;
    public final ServerSocket serverSocket;
    public final Thread serverThread;
    /**
     * Volatile so the value close() writes is visible to other threads.
     */
    public volatile boolean closed;

    public LoopbackServer(Context context, MessageLogger host) throws IOException {
        this.context = context.getApplicationContext();
        this.host = host;
        // Deployment comes first so the bundle checks see the deployed files; a missing index.html
        // throws before any socket is opened.
        RuntimeDeployer.deployRuntime(this.context);
        requireAppBundle("pulse");
        requireAppBundle("runtime_flow");
        requireAppBundle("tokenwatch");
        runner = new FloofClawRunner(this.context, true);
        serverSocket = new ServerSocket(0, 8,
                InetAddress.getByName("127.0.0.1"));
        serverThread = new Thread(new TaskRunnable(this, 5),
                "wishware-claw-loopback");
        // Daemon, so this thread alone does not keep the process running.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    public final void handleRequest(Socket client) throws IOException {
        InputStream input = client.getInputStream();
        ByteArrayOutputStream requestHead = new ByteArrayOutputStream();
        // Reads the request head until the blank line that ends it
        int state = 0;
        // The head is capped at 8192 bytes; if the cap is hit or the stream ends before the blank
        // line, state stays below 4 and the client gets 400.
        while (requestHead.size() < 8192) {
            int current = input.read();
            if (current < 0) break;
            requestHead.write(current);
            // state counts the CR LF CR LF sequence: "\r\n\r\n" moves 0,1,2,3,4; any other byte
            // resets to 0, and a stray CR restarts at 1.
            if ((state == 0 || state == 2) && current == '\r') state++;
            else if ((state == 1 || state == 3) && current == '\n') state++;
            else state = current == '\r' ? 1 : 0;
            if (state == 4) break;
        }
        String requestPath = null;
        if (state == 4) {
            String raw = new String(requestHead.toByteArray(),
                    StandardCharsets.US_ASCII);
            int lineEnd = raw.indexOf("\r\n");
            if (lineEnd > 0) {
                // The request line must split into exactly three parts: "GET /a HTTP/1.1" passes,
                // while a double space adds an empty part and fails.
                String[] first = raw.substring(0, lineEnd).split(" ");
                if (first.length == 3 && "GET".equals(first[0])
                        && first[2].startsWith("HTTP/1.")) {
                    requestPath = first[1];
                }
            }
        }
        if (requestPath == null) {
            writeResponse(client, 400, "text/plain; charset=utf-8",
                    "Bad request\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The query is dropped before checks and routing, so "/pulse/?v=2" becomes "/pulse/".
        int query = requestPath.indexOf('?');
        if (query >= 0) requestPath = requestPath.substring(0, query);
        // Rejecting "..", backslashes and "%" stops parent steps and percent-encoded forms from
        // reaching the file mapping below.
        if (requestPath == null || !requestPath.startsWith("/")
                || requestPath.length() > 512
                || requestPath.contains("..")
                || requestPath.contains("\\")
                || requestPath.contains("%")
                || !requestPath.chars().allMatch(
                        new PrintableCharPredicate())) {
            writeResponse(client, 403, "text/plain; charset=utf-8",
                    "Forbidden\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Exact projection paths are matched before the prefix mapping, so these JSON files are
        // generated, not read from disk.
        if ("/pulse/pulse.json".equals(requestPath)) {
            serveProjection(client, "pulse");
            return;
        }
        if ("/runtime_flow/runtime_flow.json".equals(requestPath)) {
            // The path says runtime_flow but the session id is "runflow", the same id urlFor and
            // serveProjection use.
            serveProjection(client, "runflow");
            return;
        }
        if ("/tokenwatch/tokenwatch.json".equals(requestPath)) {
            // ClawToolTask 3 is posted before the work and 4 after it succeeds, only while the
            // panel shows tokenwatch.
            MessageLogger listener = host;
            if (listener != null) {
                ClawToolActivity panel = (ClawToolActivity) listener;
                if (panel.selectedTool.equals("tokenwatch"))
                    panel.runOnUiThread(new ClawToolTask(panel, 3));
            }
            byte[] body;
            try {
                body = RuntimeDeployer.buildTokenwatchProjection(
                        RuntimeDeployer.fclawHome(context));
            } catch (IOException failure) {
                // A failure is reported to the panel and returned as a 503 with a {"error": ...}
                // JSON body.
                String message = withDetail(
                        "CLAW_TOKENWATCH_GENERATION_FAILED",
                        failure.getMessage());
                reportStatus("tokenwatch", message);
                writeResponse(client, 503,
                        "application/json; charset=utf-8",
                        errorBody(message));
                return;
            }
            if (listener != null) {
                ClawToolActivity panel = (ClawToolActivity) listener;
                if (panel.selectedTool.equals("tokenwatch"))
                    panel.runOnUiThread(new ClawToolTask(panel, 4));
            }
            writeResponse(client, 200,
                    "application/json; charset=utf-8", body);
            return;
        }
        // "/" becomes "/pulse/index.html" and then "app/pulse/index.html"; any path ending in "/"
        // gets index.html appended.
        if ("/".equals(requestPath)) requestPath = "/pulse/";
        if (requestPath.endsWith("/")) requestPath = requestPath.concat("index.html");
        String assetPath;
        if (requestPath.startsWith("/pulse/")) {
            // The prefix is cut by length: 7 for "/pulse/", 14 for "/runtime_flow/", 12 for
            // "/tokenwatch/".
            assetPath = "app/pulse/" + requestPath.substring(7);
        } else if (requestPath.startsWith("/runtime_flow/")) {
            assetPath = "app/runtime_flow/" + requestPath.substring(14);
        } else if (requestPath.startsWith("/tokenwatch/")) {
            assetPath = "app/tokenwatch/"
                    + requestPath.substring(12);
        } else {
            writeResponse(client, 404, "text/plain; charset=utf-8",
                    "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The extension check is case-sensitive, so "a.JS" gets 404 even though the content type
        // below lowercases the name.
        if (!(assetPath.endsWith(".html") || assetPath.endsWith(".css")
                || assetPath.endsWith(".js")
                || assetPath.endsWith(".json"))) {
            writeResponse(client, 404, "text/plain; charset=utf-8",
                    "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File homeFile = RuntimeDeployer.fclawHome(context);
        // Root and target are made canonical, which resolves symlinks; the target must sit under
        // appRoot plus a separator, so a sibling such as "app2" fails, and it must be a regular
        // file.
        File root = homeFile.getCanonicalFile();
        File appRoot = new File(root, "app").getCanonicalFile();
        File target = new File(root, assetPath).getCanonicalFile();
        if (!target.getPath().startsWith(
                appRoot.getPath() + File.separator) || !target.isFile()) {
            writeResponse(client, 404, "text/plain; charset=utf-8",
                    "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = target.getName().toLowerCase(Locale.US);
        String contentType = name.endsWith(".html")
                ? "text/html; charset=utf-8"
                : name.endsWith(".css")
                        ? "text/css; charset=utf-8"
                        : name.endsWith(".json")
                                ? "application/json; charset=utf-8"
                                : "application/javascript; charset=utf-8";
        long length = target.length();
        // The cap is 2 MiB (2097152 bytes); a larger file throws to the caller instead of getting
        // a response.
        if (length < 0 || length > 2L * 1024L * 1024L) {
            throw new IOException("CLAW_STATIC_ASSET_TOO_LARGE");
        }
        byte[] body = new byte[(int) length];
        int total = 0;
        try (FileInputStream fileInput = new FileInputStream(target)) {
            // A single read may return fewer bytes than asked for, so it loops; hitting the end
            // early, as when the file shrank after length(), throws.
            while (total < body.length) {
                int read = fileInput.read(body, total,
                        body.length - total);
                if (read < 0) {
                    throw new IOException(
                            "CLAW_STATIC_ASSET_TRUNCATED");
                }
                total += read;
            }
        }
        writeResponse(client, 200, contentType, body);
    }

    /**
     * expectedSession both picks the runner command and must equal the panel's selected tool for
     * panel updates.
     */
    public final void serveProjection(Socket client, String expectedSession)
            throws IOException {
        MessageLogger listener = host;
        if (listener != null) {
            ClawToolActivity panel = (ClawToolActivity) listener;
            if (panel.selectedTool.equals(expectedSession))
                panel.runOnUiThread(new ClawToolTask(panel, 3));
        }
        // Any session other than "runflow" runs pulse-json.
        String command = "runflow".equals(expectedSession)
                ? "runtime-flow-json"
                : "pulse-json";
        JsonParser result;
        try {
            result = runner.run(Arrays.asList(
                    "internal", command, "--root",
                    RuntimeDeployer.fclawHome(context)
                            .getAbsolutePath()),
                    null, 30, 4194304);
        } catch (IOException failure) {
            String message = withDetail(
                    "CLAW_PROJECTION_COMMAND_FAILED",
                    failure.getMessage());
            reportStatus(expectedSession, message);
            writeResponse(client, 503,
                    "application/json; charset=utf-8",
                    errorBody(message));
            return;
        }
        // A nonzero pos gives a 503 whose message carries result.text, trimmed and cut to 400
        // characters.
        if (result.pos != 0) {
            String message = withDetail("CLAW_PROJECTION_EXITED",
                    result.text);
            reportStatus(expectedSession, message);
            writeResponse(client, 503,
                    "application/json; charset=utf-8",
                    errorBody(message));
            return;
        }
        if (listener != null) {
            ClawToolActivity panel = (ClawToolActivity) listener;
            if (panel.selectedTool.equals(expectedSession))
                panel.runOnUiThread(new ClawToolTask(panel, 4));
        }
        // On success the runner's text is sent unchanged as the body.
        writeResponse(client, 200, "application/json; charset=utf-8",
                result.text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] errorBody(String message) {
        // A null message gives {"error":""}.
        String safe = message == null ? "" : message;
        // quote escapes backslashes, quotes and control characters, so the body stays valid JSON.
        return ("{\"error\":" + JSONObject.quote(safe) + "}\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * withDetail("X", "  boom\n") returns "X: boom"; a null or blank detail returns just "X"; the
     * detail is trimmed before it is cut to 400 characters.
     */
    public static String withDetail(String prefix, String detail) {
        String cleaned = detail == null ? "" : detail.trim();
        if (cleaned.length() > 400) cleaned = cleaned.substring(0, 400);
        return cleaned.isEmpty() ? prefix : prefix + ": " + cleaned;
    }

    public static void writeResponse(Socket client, int status,
            String contentType, byte[] body) throws IOException {
        String reason;
        // Any status not listed, 503 included, gets "Service Unavailable".
        if (status == 200) reason = "OK";
        else if (status == 400) reason = "Bad Request";
        else if (status == 403) reason = "Forbidden";
        else if (status == 404) reason = "Not Found";
        else reason = "Service Unavailable";
        // Content-Length is the body's byte count; Connection: close ends the exchange after one
        // response, and the policy header limits pages to same-origin resources.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Content-Security-Policy: default-src 'self'; "
                + "script-src 'self'; style-src 'self'; "
                + "img-src 'self' data:; connect-src 'self'\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream output = client.getOutputStream();
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    /**
     * Posts the status to the panel as an ActionRunnable only when its selected tool matches,
     * otherwise does nothing.
     */
    public final void reportStatus(String expectedSession, String status) {
        MessageLogger target = host;
        if (target != null) {
            ClawToolActivity panel = (ClawToolActivity) target;
            if (panel.selectedTool.equals(expectedSession))
                panel.runOnUiThread(new ActionRunnable(
                        panel, status, 3));
        }
    }

    /**
     * Only each bundle's index.html is checked; other files may still be missing.
     */
    public final void requireAppBundle(String name) throws IOException {
        File homeFile = RuntimeDeployer.fclawHome(context);
        File index = new File(homeFile,
                "app/" + name + "/index.html");
        if (!index.isFile())
            throw new IOException(
                    "CLAW_UPSTREAM_APP_MISSING: ".concat(name));
    }

    @Override
    public final void close() {
        // The flag is set before anything is torn down; closing the socket then unblocks a pending
        // accept on it, which an interrupt alone does not do.
        closed = true;
        runner.stopProcess();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverThread.interrupt();
    }

    public final String baseUrl() {
        // The port is read from the bound socket because the system chose it at bind time.
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * Any id other than "runflow" or "tokenwatch" falls back to the pulse page.
     */
    public final String urlFor(String sessionId) {
        if ("runflow".equals(sessionId))
            return baseUrl() + "/runtime_flow/";
        if ("tokenwatch".equals(sessionId))
            return baseUrl() + "/tokenwatch/";
        return baseUrl() + "/pulse/";
    }
}
