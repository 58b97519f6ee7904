/*
 * Drives the claw screens and ClawSupervisorService under Robolectric while the gateway runs as a
 * real child process on port 41014, so each test polls real state through await instead of
 * asserting right away. await idles the main looper and passes every started-service intent to
 * deliver. deliver builds or rebuilds one ClawSupervisorService controller and calls startCommand
 * with a rising start id, which is the service dispatch the tests rely on. The supervisor and
 * serviceStarts fields are shared by these helpers within a test. tearDown destroys the supervisor
 * and waits for its executor before stopping any gateway left behind.
 */
package com.dalrarix.wishware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.claw.ClawStateStore;
import app.claw.GatewayManager;
import app.claw.LifecycleAction;
import app.claw.RuntimeDeployer;
import app.claw.SupervisionState;

import com.sun.security.auth.module.UnixSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The claw screens and the supervisor against the deployed fclaw stand-in: real child processes, a
 * real gateway process found in /proc, real signals.
 */
@RunWith(RobolectricTestRunner.class)
public class ClawRuntimeTest {
    /**
     * The Robolectric application, passed to every GatewayManager, RuntimeDeployer call and
     * ClawStateStore the tests create.
     */
    private Context context;
    /**
     * Controller for the single live supervisor service: null until deliver first sees an intent
     * for it, and null again after stopSupervisor.
     */
    private ServiceController<ClawSupervisorService> supervisor;
    /**
     * Start id for startCommand, pre-incremented by deliver, so the first delivered intent gets 1
     * and each later one a higher id.
     */
    private int serviceStarts;

    @Before
    public void setUp() {
        // The app runs as its own uid and pid, which is what GatewayManager compares /proc with.
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        // The JVM's own pid, so pid comparisons against /proc match processes that actually belong
        // to this test run.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The supervisor goes first, so none of its executor work is still running when the
        // leftover gateway is stopped.
        stopSupervisor();
        // No gateway may outlive its test: the next one needs port 41014.
        new GatewayManager(context, false).execute(LifecycleAction.STOP);
    }

    @Test
    public void overviewStartsAndStopsTheGateway() throws Exception {
        // The runtime is not deployed yet: Start reaches the supervisor, whose start deploys it.
        ClawActivity overview = Robolectric.buildActivity(ClawActivity.class).setup().get();
        String stopped = context.getString(R.string.claw_gateway_stopped);
        String running = context.getString(R.string.claw_gateway_running);
        // Polled rather than asserted, because await keeps idling the looper and delivering
        // service starts until Start becomes enabled.
        await("start offered", () -> overview.start.isEnabled());

        overview.start.performClick();
        // Both the running label and a cleared busy flag are required, so the health check below
        // sees the finished start rather than a label set mid-way.
        await("running", () -> running.contentEquals(overview.gatewayState.getText()) && !overview.busy);
        // A separate GatewayManager checks the real process, independently of what the screen
        // shows.
        assertTrue(new GatewayManager(context, false).fetchStatus().isHealthy());

        overview.stop.performClick();
        await("stopped again", () -> stopped.contentEquals(overview.gatewayState.getText()) && !overview.busy);
        // running is false from a fresh manager, so the process itself is gone, not only the
        // label.
        assertFalse(new GatewayManager(context, false).fetchStatus().running);
        overview.finish();
    }

    @Test
    public void overviewRestartsTheGatewayAndClearsMemoryAfterConfirming() throws Exception {
        // Deployed directly, so Start is offered without going through the supervisor's deployment
        // step.
        RuntimeDeployer.deployRuntime(context);
        ClawActivity overview = Robolectric.buildActivity(ClawActivity.class).setup().get();
        await("stopped", () -> overview.start.isEnabled());
        overview.start.performClick();
        await("running", () -> overview.restart.isEnabled() && !overview.busy);
        // Pid of the first gateway; only a different pid later proves the restart, since the label
        // reads running before and after.
        long first = overview.lastStatus.pid;

        overview.restart.performClick();
        // Waits on a pid change because the running label alone cannot tell the old process from
        // the new one.
        await("restarted", () -> !overview.busy && overview.lastStatus.pid != first);
        assertEquals(context.getString(R.string.claw_gateway_running), overview.gatewayState.getText().toString());
        long second = overview.lastStatus.pid;

        // A session file two levels under workspace/memory; the assertion below checks that the
        // memory directory itself, the file's grandparent, is removed.
        File memory = new File(RuntimeDeployer.fclawHome(context), "workspace/memory/sessions/main.jsonl");
        memory.getParentFile().mkdirs();
        Files.writeString(memory.toPath(), "{\"role\":\"user\",\"text\":\"remember me\"}\n");
        overview.clearMemory.performClick();
        // Clear memory asks for confirmation first; only the dialog's positive button runs the
        // clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String cleared = context.getString(R.string.claw_clear_memory_complete);
        await("cleared", () -> cleared.contentEquals(overview.commandStatus.getText()) && !overview.busy);
        assertFalse(memory.getParentFile().getParentFile().exists());
        // The gateway was running before the clear, so it is running again, as a new process.
        assertTrue(overview.lastStatus.isHealthy());
        // Differs from the pid seen after the restart, so the clear brought the gateway back as a
        // new process rather than leaving the old one up.
        assertNotEquals(second, overview.lastStatus.pid);
        overview.finish();
    }

    @Test
    public void configEditorSavesAFieldAndShowsItAfterReload() throws Exception {
        ClawConfigActivity editor = openConfigEditor();
        // An out-of-range number is refused before anything is sent.
        EditText port = findByDescription(editor.formLayout, "Gateway port");
        port.setText("0");
        editor.saveButton.performClick();
        // The message is the error code followed by the field's label, and busy stays false
        // because no save began.
        assertEquals("FLOOFCLAW_CONFIG_VALUE_INVALID: Gateway port", editor.statusView.getText().toString());
        assertFalse(editor.busy);

        // A valid port is set back, so the second save passes validation together with the new
        // nickname.
        port.setText("41014");
        findByDescription(editor.formLayout, "IRC nickname").setText("floofbot");
        editor.saveButton.performClick();
        String saved = context.getString(R.string.config_saved_next_start);
        await("saved", () -> saved.contentEquals(editor.statusView.getText()));

        // A new editor loads the config again from disk, so the nickname proves it was written,
        // not just kept in the old form.
        ClawConfigActivity reopened = openConfigEditor();
        assertEquals("floofbot", findByDescription(reopened.formLayout, "IRC nickname").getText().toString());
    }

    @Test
    public void secretsTabSetsAndDeletesAnAuthKey() throws Exception {
        ClawConfigActivity editor = openConfigEditor();
        View screen = editor.getWindow().getDecorView();
        // Opens the auth tab by its visible title; findLabelled matches either content description
        // or text.
        findLabelled(screen, context.getString(R.string.config_auth_title)).performClick();
        assertEquals(context.getString(R.string.config_auth_ready), editor.statusView.getText().toString());
        // The Set control is found once and reused for both the refused and the accepted attempt.
        View set = findLabelled(screen, "Set FloofClaw auth secret");
        // An empty secret is refused before anything is run.
        set.performClick();
        // Unlike the port error above, this refusal is awaited rather than read right after the
        // click.
        await("refused", () -> "FLOOFCLAW_AUTH_VALUE_INVALID".contentEquals(editor.statusView.getText()));

        EditText secret = findByDescription(editor.formLayout, "FloofClaw secret value");
        secret.setText("sk-test-4711");
        set.performClick();
        // The secret field is already empty right after the click, before the saved message
        // arrives.
        assertEquals("", secret.getText().toString());
        String saved = context.getString(R.string.config_auth_saved, "openai_key");
        await("saved", () -> saved.contentEquals(editor.statusView.getText()));
        // Each secret is a file under the fclaw home's secrets directory, named after its endpoint
        // key and holding the raw value.
        File file = new File(RuntimeDeployer.fclawHome(context), "secrets/endpoint:openai_key");
        assertEquals("sk-test-4711", Files.readString(file.toPath()));

        findLabelled(screen, "Delete FloofClaw auth secret").performClick();
        // Deleting also needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String deleted = context.getString(R.string.config_auth_deleted, "openai_key");
        await("deleted", () -> deleted.contentEquals(editor.statusView.getText()));
        assertFalse(file.exists());
    }

    @Test
    public void toolPageLoadsFromTheLoopbackServer() throws Exception {
        // The claw_tool extra picks which tool page the activity loads.
        Intent intent = new Intent(context, ClawToolActivity.class).putExtra("claw_tool", "pulse");
        ClawToolActivity tool = Robolectric.buildActivity(ClawToolActivity.class, intent).setup().get();
        await("page requested", () -> shadowOf(tool.webView).getLastLoadedUrl() != null);
        String page = shadowOf(tool.webView).getLastLoadedUrl();
        // The loaded URL adds a refresh query after the tool path, so only the prefix is compared.
        assertTrue(page, page.startsWith(tool.toolClient.baseUrl() + "/pulse/?refresh="));

        // Fetched over plain HTTP from the loopback server itself, not through the WebView.
        assertTrue(get(page, 200).contains("<title>Pulse</title>"));
        JSONObject projection = new JSONObject(get(tool.toolClient.baseUrl() + "/pulse/pulse.json", 200));
        // No gateway was started in this test, so the pulse projection reports it as not running.
        assertFalse(projection.getJSONObject("gateway").getBoolean("running"));
        get(tool.toolClient.baseUrl() + "/pulse/../config/floofclaw_config.json", 403);
        tool.finish();
    }

    @Test
    public void supervisorRestartsAGatewayThatDied() throws Exception {
        RuntimeDeployer.deployRuntime(context);
        ClawStateStore store = new ClawStateStore(context, 1);
        // sendCommand only requests the start; the service runs it once await hands the intent to
        // deliver.
        ClawSupervisorService.sendCommand(context, LifecycleAction.START);
        await("gateway observed", () -> store.getSupervision().observedRunning);
        // Pid of the first gateway as the supervisor recorded it.
        long first = store.getSupervision().observedPid;

        // A stop logged for another gateway, whose pid begins with this one's digits.
        Files.writeString(new File(RuntimeDeployer.fclawHome(context), "workspace/logs/gateway.log").toPath(),
                "gateway: stopping pid=" + first + "7 \n", StandardOpenOption.APPEND);
        // A crash: killed outright, so the log has no "stopping" line for it.
        ProcessHandle.of(first).get().destroyForcibly();
        // If first were 1234, the appended line reads pid=12347; a new running pid shows that line
        // was not taken as this gateway's orderly stop and the kill was handled as a crash.
        await("gateway restarted", () -> {
            SupervisionState state = store.getSupervision();
            return state.observedRunning && state.observedPid != first;
        });
        assertTrue(new GatewayManager(context, false).fetchStatus().isHealthy());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The crash notification's id is 41_009 plus the ordinal of ServiceState.CRASHED, so each
        // state has its own id.
        assertNotNull(shadowOf(notifications).getNotification(41_009 + ServiceState.CRASHED.ordinal()));
    }

    @Test
    public void supervisorWaitsForTheUserAfterAnInvalidConfig() throws Exception {
        RuntimeDeployer.deployRuntime(context);
        // A lone brace is not valid JSON, so the gateway's config cannot be parsed.
        Files.writeString(new File(RuntimeDeployer.fclawHome(context), "config/floofclaw_config.json").toPath(), "{");
        ClawStateStore store = new ClawStateStore(context, 1);
        ClawSupervisorService.sendCommand(context, LifecycleAction.START);
        // Polls until the supervisor has stored a failure code.
        await("start refused", () -> !store.getSupervision().failure.isEmpty());
        // Three more seconds of looping give the supervisor time to reconcile and tick; a retry
        // would show up as a nonzero restartAttempt or a running gateway.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        await("a reconcile and a tick", () -> System.nanoTime() > until);

        SupervisionState state = store.getSupervision();
        assertEquals("FLOOFCLAW_START_CONFIG_INVALID", state.failure);
        // Zero attempts: after a config failure the supervisor does not retry by itself.
        assertEquals(0, state.restartAttempt);
        assertFalse(new GatewayManager(context, false).fetchStatus().running);
    }

    @Test
    public void runningSupervisorPublishesEventsAndAnnouncesReplies() throws Exception {
        RuntimeDeployer.deployRuntime(context);
        ClawStateStore store = new ClawStateStore(context, 1);
        ClawSupervisorService.sendCommand(context, LifecycleAction.START);
        await("gateway observed", () -> store.getSupervision().observedRunning);
        File logs = new File(RuntimeDeployer.fclawHome(context), "workspace/logs");

        // The user allows installs from this app: the supervisor's watcher publishes that on the bus.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode("android:request_install_packages",
                (int) new UnixSystem().getUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Any bytes in bus.jsonl count as the event; the whole trimmed file is then parsed as one
        // JSON object, so a single event line is expected.
        File bus = new File(logs, "bus.jsonl");
        await("event published", () -> bus.length() > 0);
        JSONObject event = new JSONObject(Files.readString(bus.toPath()).trim());
        assertEquals("wishware.android.install_permission_changed", event.getString("type"));
        assertEquals("wishware_android", event.getString("channel"));
        assertEquals("install_permission", event.getString("context_id"));

        // A chat message: the gateway writes its reply as a delivery, which is announced.
        WebSocket chat = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:41014/v1/fchat?session_id=main"), new WebSocket.Listener() {})
                .get(10, TimeUnit.SECONDS);
        // One chat message on the main session; the send future only confirms sending, so the
        // reply is awaited through the notifications.
        chat.sendText("{\"type\":\"message\",\"message_id\":\"r1\",\"ctx_id\":\"chat_main\",\"body\":\"hi\"}", true)
                .get(10, TimeUnit.SECONDS);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        String title = context.getString(R.string.claw_message_title);
        // One-slot array that lets the lambda pass the matched notification out, since a captured
        // local must be effectively final.
        Notification[] announced = new Notification[1];
        // Matches on the message title only and keeps the first notification that has it.
        await("reply announced", () -> (announced[0] = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .findFirst().orElse(null)) != null);
        chat.abort();
        List<String> deliveries = Files.readAllLines(new File(logs, "deliveries.jsonl").toPath());
        // The announced text must equal the text field of the first line in deliveries.jsonl.
        assertEquals(new JSONObject(deliveries.get(0)).getString("text"),
                announced[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Opens a fresh config editor and returns only once its status shows the ready string, so
     * callers always get a loaded form.
     */
    private ClawConfigActivity openConfigEditor() throws Exception {
        ClawConfigActivity editor = Robolectric.buildActivity(ClawConfigActivity.class).setup().get();
        String ready = context.getString(R.string.config_ready);
        await("config loaded", () -> ready.contentEquals(editor.statusView.getText()));
        return editor;
    }

    /** Runs the main looper and hands started services to the supervisor, as Android does. */
    void await(String what, BooleanSupplier condition) throws Exception {
        // Sixty seconds per condition, because process start-up and restarts happen in real time.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            // At most one started-service intent is handed on per pass; any others wait for later
            // passes, 50 ms apart.
            Intent started = shadowOf((Application) context).getNextStartedService();
            if (started != null) deliver(started);
            ShadowLooper.idleMainLooper();
            // Checked after idling, so work posted to the main looper in this pass already counts.
            if (condition.getAsBoolean()) return;
            // Fails with the waited-for label once the deadline has passed.
            assertTrue("timed out waiting: " + what, System.nanoTime() < deadline);
            Thread.sleep(50);
        }
    }

    void deliver(Intent intent) throws Exception {
        // Only supervisor intents are delivered; other started services are dropped.
        if (!ClawSupervisorService.class.getName().equals(intent.getComponent().getClassName())) return;
        // A service that stopped itself is gone; the next start creates a new one.
        if (supervisor != null && shadowOf(supervisor.get()).isStoppedBySelf()) stopSupervisor();
        // A controller is built and created with the first intent; later intents reuse it until
        // the service stops itself.
        if (supervisor == null) supervisor = Robolectric.buildService(ClawSupervisorService.class, intent).create();
        // Each delivered intent gets the next start id.
        supervisor.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    /**
     * Destroys the service, then waits up to 40 seconds for its executor to terminate, so its
     * background work ends before the next step.
     */
    private void stopSupervisor() throws InterruptedException {
        if (supervisor == null) return;
        ClawSupervisorService service = supervisor.get();
        supervisor.destroy();
        service.executor.awaitTermination(40, TimeUnit.SECONDS);
        supervisor = null;
    }

    /**
     * Depth-first search for an EditText whose content description equals the text; returns the
     * first match in child order, or null.
     */
    private static EditText findByDescription(View view, String description) {
        if (view instanceof EditText && description.contentEquals(view.getContentDescription())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view whose content description, or else text, is the label. */
    private static View findLabelled(View view, String label) {
        // A content description is used even when it does not match, so a view with a different
        // description is never matched by its text.
        CharSequence name = view.getContentDescription() != null ? view.getContentDescription()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        if (name != null && label.contentEquals(name)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findLabelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the URL, asserts the status code, then reads the body as UTF-8.
     */
    private static String get(String url, int expectedStatus) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(40_000);
        assertEquals(url, expectedStatus, connection.getResponseCode());
        // HttpURLConnection throws from getInputStream on error statuses, so any status other than
        // 200 is read from the error stream.
        try (InputStream input = expectedStatus == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }
}
