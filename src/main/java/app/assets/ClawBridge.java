/*
 * Connects the app to a local claw runtime in one of three roles, chosen by the constructor. One
 * form holds validated paths, one holds a shell layout under the files directory, and one holds a
 * service context with a runner. deliverNotifications pages through the runner's notification
 * bridge with a stored cursor and posts one notification per item. watchLogs deploys the runtime
 * once and attaches a file observer. buildEnvironment works only on the MainActivity-built
 * instance, because it casts fields to File. checkPermission turns an auth check's exit code and
 * output into a status result.
 */
package app.assets;

import android.content.Context;
import android.os.FileObserver;

import com.dalrarix.wishware.ClawBridgeTask;
import com.dalrarix.wishware.ClawSupervisorService;
import com.dalrarix.wishware.ProjectStatusSnapshot;
import com.dalrarix.wishware.terminal.MainActivity;

import app.claw.DeliveryObserver;
import app.claw.FloofClawRunner;
import app.dispatch.WishwareHelpers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClawBridge {
  // What each field holds depends on the constructor that built this instance.
  public final Object filesDir, homeDir;
  public final Serializable prefixDir;
  /**
   * A non-null value makes watchLogs return at once. Only the service constructor leaves it null,
   * so that form is the only one that can start an observer.
   */
  public Object state;

  /**
   * Rejects null or relative directories and a blank application id. The fixed mode string is
   * passed through requireText, so it is stored trimmed. A null host component becomes an empty
   * string.
   */
  public ClawBridge(File filesDirectory, File nativeLibraryDirectory, String applicationId, String hostComponent) {
    require(filesDirectory, "filesDirectory");
    filesDir=filesDirectory;
    require(nativeLibraryDirectory, "nativeLibraryDirectory");
    homeDir=nativeLibraryDirectory;
    requireText(applicationId, "applicationId");
    prefixDir=requireText("prefix-direct", "runtimeExecutionMode");
    state=hostComponent == null ? "" : hostComponent.trim();
  }
  /**
   * Everything sits under the files directory: home is files/home, the prefix is
   * files/runtime/current/usr, and state is home/bin/codex.
   */
  public ClawBridge(MainActivity activity) {
    filesDir=activity.getFilesDir();
    homeDir=new File((File)filesDir, "home");
    prefixDir=new File((File)filesDir, "runtime/current/usr");
    state=new File((File)homeDir, "bin/codex");
  }
  /**
   * filesDir holds the application context and homeDir holds a runner; deliverNotifications and
   * watchLogs cast them back. state stays null here.
   */
  public ClawBridge(ClawSupervisorService service) {
    prefixDir=new AtomicBoolean();
    filesDir=service.getApplicationContext();
    homeDir=new FloofClawRunner((Context)filesDir, true);
  }
  /**
   * A null file throws NullPointerException carrying the name. A relative path throws
   * IllegalArgumentException.
   */
  public static void require(File file, String name) { Objects.requireNonNull(file, name); if(!file.isAbsolute()) throw new IllegalArgumentException(name+" must be absolute"); }
  public static String requireText(String text, String name) { if(text == null || text.trim().isEmpty()) throw new IllegalArgumentException(name+" must not be empty"); return text.trim(); }
  /**
   * The length check runs on the raw text before sanitizing, so a 241-character preview throws
   * instead of being shortened. Newlines become spaces here, and the sanitizer receives CR and
   * tab, each paired with a space.
   */
  public static String limitText(int max, String text) throws IOException { if(text == null) text=""; if(text.length() > max) throw new IOException("FLOOFCLAW_NOTIFICATION_TEXT_TOO_LARGE"); return TextSanitizer.sanitizeText(text.replace('\n', ' '), '\r', ' ', '\t', ' '); }
  /**
   * Null or blank gives an empty string, and each caller decides whether empty is allowed.
   * Otherwise the id must be at most 127 characters of letters, digits, dot, underscore, colon or
   * hyphen. For example, "run:42" passes and "run 42" throws.
   */
  public static String validateId(String id) throws IOException {
    String v=id == null ? "" : id.trim();
    if(v.isEmpty()) return "";
    if(v.length() > 127 || !v.matches("[A-Za-z0-9._:-]+")) throw new IOException("FLOOFCLAW_NOTIFICATION_ID_INVALID");
    return v;
  }
  public void deliverNotifications() throws IOException {
    Context appContext=(Context)filesDir;
    var prefs=appContext.getSharedPreferences("wishware_claw_notification_bridge", Context.MODE_PRIVATE);
    // A stored cursor that fails validation throws before any command runs.
    var cursor=validateId(prefs.getString("delivery_cursor", ""));
    var args=new ArrayList<String>();
    args.add("notification"); args.add("bridge");
    // Without a cursor, --after is omitted. With cursor c1 the arguments become: notification
    // bridge --after c1 --limit 16.
    if(!cursor.isEmpty()) { args.add("--after"); args.add(cursor); }
    args.add("--limit"); args.add(Integer.toString(16));
    var completed=((FloofClawRunner)homeDir).run(args, null, 5L, 1048576);
    // Any nonzero pos from the runner aborts before the output is parsed.
    if(completed.pos != 0) throw new IOException("FLOOFCLAW_NOTIFICATION_BRIDGE_FAILED");
    try {
      // A missing schema_version defaults to 0, so it is rejected like any value other than 1.
      var root=new JSONObject(completed.text); if(root.optInt("schema_version", 0) != 1) throw new IOException("FLOOFCLAW_NOTIFICATION_SCHEMA_INVALID");
      var nextCursor=validateId(root.optString("cursor", ""));
      // A missing array is rejected, as is one longer than the 16 requested; an empty array is
      // accepted.
      var items=root.optJSONArray("notifications"); if(items == null || items.length() > 16) throw new IOException("FLOOFCLAW_NOTIFICATION_BATCH_INVALID");
      for(int i=0; i < items.length(); ++i) {
        var n=items.getJSONObject(i);
        // delivery_id is the only id that must be present. The other ids may come back empty.
        var deliveryId=validateId(n.optString("delivery_id", "")); if(deliveryId.isEmpty()) throw new IOException("FLOOFCLAW_NOTIFICATION_ID_INVALID: "+"delivery_id");
        var runId=validateId(n.optString("run_id", ""));
        var requestId=validateId(n.optString("request_id", ""));
        var eventId=validateId(n.optString("origin_event_id", ""));
        var channel=validateId(n.optString("channel", ""));
        var adapter=validateId(n.optString("adapter_id", ""));
        var context=limitText(512, n.optString("context_id", ""));
        var preview=limitText(240, n.optString("preview", ""));
        // If a later item throws, earlier items have already been shown but the cursor is not
        // saved. The next call therefore asks again from the old cursor.
        WishwareHelpers.showClawMessageNotification(appContext, new ProjectStatusSnapshot(deliveryId, runId, requestId, eventId, channel, adapter, context, preview));
      }
      // commit writes synchronously. An empty cursor in the response leaves the stored one in
      // place.
      if(!nextCursor.isEmpty()) prefs.edit().putString("delivery_cursor", nextCursor).commit();
    } catch(JSONException e) { throw new IOException("FLOOFCLAW_NOTIFICATION_JSON_INVALID", e); }
  }

  /**
   * The check and the assignment of state happen under the same monitor, so concurrent callers
   * cannot attach two observers.
   */
  public synchronized void watchLogs(ClawBridgeTask task) throws IOException {
    if(state != null) return;
    // If deployment or directory creation throws, state is still null, so a later call tries
    // again.
    app.claw.RuntimeDeployer.deployRuntime((Context)filesDir);
    var workspace=new File(app.claw.RuntimeDeployer.fclawHome((Context)filesDir), "workspace/logs");
    app.claw.RuntimeDeployer.ensureRealDirectory(workspace);
    FileObserver observer=new DeliveryObserver(this, workspace.getAbsolutePath(), task);
    state=observer;
    observer.startWatching();
  }

  public void buildEnvironment(Map<String, String> environment, File tmpDir) {
    // Other constructors store non-File values in these fields, so the casts throw
    // ClassCastException on them.
    var prefix=((File)prefixDir).getAbsolutePath(); var home=((File)homeDir).getAbsolutePath();
    environment.put("HOME", home);
    environment.put("CODEX_HOME", new File((File)homeDir, ".codex").getAbsolutePath());
    environment.put("PREFIX", prefix);
    // Home bin comes first, so a tool there such as codex is found before a same-named one in the
    // prefix, followed by the system directories.
    environment.put("PATH", new File((File)homeDir, "bin").getAbsolutePath() + ":" + new File((File)prefixDir, "bin").getAbsolutePath() + ":" + "/system/bin:/system/xbin");
    var previous=environment.get("LD_LIBRARY_PATH");
    // The prefix lib is prepended and any existing value is kept. For example, a previous
    // "/vendor/lib" gives "<prefix>/lib:/vendor/lib".
    environment.put("LD_LIBRARY_PATH", new File((File)prefixDir, "lib").getAbsolutePath() + (previous == null || previous.isEmpty() ? "" : ":" + previous));
    environment.put("OPENSSL_CONF", new File((File)prefixDir, "etc/tls/openssl.cnf").getAbsolutePath());
    environment.put("TMPDIR", tmpDir.getAbsolutePath());
  }

  /**
   * Exit code 0 always means signed in; the method is picked from the lowercased output in the
   * order chatgpt, api key, access token, otherwise Codex. A nonzero exit with a sign-in phrase
   * gives code 2, and any other nonzero exit gives 4. For example, exit 1 with "Unauthorized"
   * gives 2. out must not be null.
   */
  public static ChatOutputSink checkPermission(int exitCode, String out) {
    var value=out.toLowerCase(Locale.US);
    if(exitCode == 0) return new ChatOutputSink(1, "Signed in with " + (value.contains("chatgpt") ? "ChatGPT" :
          value.contains("api key") ? "an API key" :
          value.contains("access token") ? "an access token" : "Codex"), "Codex reported an active local authentication method.");
    return value.contains("not logged in") || value.contains("not signed in") ||
          value.contains("login required") || value.contains("unauthorized") ?
          new ChatOutputSink(2, "Not signed in", "Use device sign-in below, then check status again.") :
          new ChatOutputSink(4, "Could not confirm Codex sign-in", "Retry the check or open device sign-in.");
  }
}
