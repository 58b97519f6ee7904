/*
 * Drives the terminal activity, LocalRuntimeService and the session broadcast receivers under
 * Robolectric, while the sessions run real host processes. open seeds the terminal-onboarding
 * marker and the active mode, then builds the activity. settle repeatedly drains the activity's
 * native executor and the main looper so queued work and its UI posts finish. row, field and
 * button find views by their visible text, as a user would. Session output is checked by polling
 * each session's log file, and remote access is checked with the host's ssh-keygen and ssh against
 * port 8022.
 */
package com.dalrarix.wishware.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.assets.CoreAssetInstaller;

import com.dalrarix.wishware.DeviceTools;
import com.dalrarix.wishware.R;
import com.dalrarix.wishware.WishwareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The terminal, its local runtime service, remote access and external session input, over the
 * blackwall_native stand-in, whose sessions run their programs (the raw shell, the codex stand-in)
 * and keep their output as plain text in files/state/terminal/<session>.log.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /**
     * Extra that names the target session, shared by the send and query broadcasts.
     */
    private static final String SESSION_ID = "com.dalrarix.wishware.extra.SESSION_ID";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so a test can pause, stop or destroy the activity it opened.
     */
    private ActivityController<MainActivity> terminal;

    /**
     * Runs before each test, ahead of any activity or service the test builds.
     */
    @Before
    public void nativeLibraryDirectory() {
        // The device gives every app an absolute native library folder; here it is the stand-in's.
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path")).getAbsolutePath();
    }

    /**
     * Waiting up to 120 s on an empty task lets work queued before it on the executor be taken up
     * first. Idling the main looper then runs whatever that work posted back to the UI thread.
     */
    private static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get(120, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the native executor and what it posts back to the UI thread until both are quiet. */
    private static void settle(MainActivity a) throws Exception {
        // Four rounds, because a UI callback run by one idle may queue more native work, which
        // posts back again. Each round covers one such hop.
        for (int i = 0; i < 4; i++) drain(a.nativeExecutor);
    }

    private MainActivity open(String mode, Intent intent) throws Exception {
        // The marker file and the preference are written before setup() creates, starts and
        // resumes the activity. terminalMode is asserted to follow the mode written here.
        File done = new File(app.getFilesDir(), "state/provisioning/terminal-onboarding-complete");
        done.getParentFile().mkdirs();
        Files.write(done.toPath(), "schema=1\nprofile=app-builder\n".getBytes(StandardCharsets.UTF_8));
        // commit() stores synchronously, so the value is in place before the activity reads it.
        app.getSharedPreferences("wishware_terminal", 0).edit().putString("active_mode", mode).commit();
        terminal = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(app, MainActivity.class)).setup();
        MainActivity a = terminal.get();
        settle(a);
        return a;
    }

    /**
     * Depth-first walk that collects every view of the given type passing match, parent before
     * children, in child order. It returns an empty list when nothing matches.
     */
    private static <T extends View> List<T> all(View root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && match.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type, match));
            }
        }
        return found;
    }

    /**
     * Exact label match on the first button found. When none matches, get(0) throws and the test
     * fails there.
     */
    private static Button button(View root, String text) {
        return all(root, Button.class, b -> text.contentEquals(b.getText())).get(0);
    }

    /** The drawer row of a session as the user sees it after opening the drawer. */
    private static String row(MainActivity a, String key) throws Exception {
        Button sessions = button(a.rootLayout, "Sessions");
        // When the drawer is already open, this click closes it, so the next click reopens it and
        // rebuilds the rows.
        if (a.sessionDrawer.getVisibility() == View.VISIBLE) sessions.performClick();
        sessions.performClick();
        settle(a);
        // rowKeys and rowViews are parallel arrays. An unknown key gives index -1, which makes the
        // array access throw.
        return a.rowViews[Arrays.asList(a.rowKeys).indexOf(key)].getText().toString();
    }

    /**
     * String.valueOf turns a missing hint into "null", so a field without a hint matches no real
     * hint text.
     */
    private static EditText field(View dialog, String hint) {
        return all(dialog, EditText.class, e -> hint.equals(String.valueOf(e.getHint()))).get(0);
    }

    private static View openSettings(MainActivity a) throws Exception {
        // The dialog opened by this click is taken as the latest dialog. The button must be
        // enabled again once the settle has run.
        a.settingsButton.performClick();
        settle(a);
        assertTrue(a.settingsButton.isEnabled());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private Properties provisioningStatus() throws IOException {
        // The status file is read as key=value properties; a missing file throws
        // FileNotFoundException.
        Properties status = new Properties();
        try (FileInputStream input = new FileInputStream(new File(app.getFilesDir(), "state/provisioning/status"))) {
            status.load(input);
        }
        return status;
    }

    /** PROVISION_PROFILE through the service, run to its end. */
    private ServiceController<LocalRuntimeService> provision(String profile) throws Exception {
        Intent intent = new Intent("com.dalrarix.wishware.PROVISION_PROFILE").putExtra("profile", profile);
        // startCommand(0, 1) passes no flags and start id 1. Draining the service's executor lets
        // the profile run finish before its status is read.
        ServiceController<LocalRuntimeService> service =
                Robolectric.buildService(LocalRuntimeService.class, intent).create().startCommand(0, 1);
        drain(service.get().executor);
        return service;
    }

    /** Reads until done holds or 20 s have passed, as the session's program runs on its own. */
    private static String await(Callable<String> reading, Predicate<String> done) throws Exception {
        // Reads once, then again every 50 ms until done accepts the value or 20 s pass. The last
        // reading is returned either way, so the caller's assertion can show it.
        String value = reading.call();
        for (long end = System.currentTimeMillis() + 20_000; !done.test(value) && System.currentTimeMillis() < end;
                value = reading.call()) {
            Thread.sleep(50);
        }
        return value;
    }

    /** Waits for text in what the session's program has written to its terminal. */
    private String assertOutput(String id, String text) throws Exception {
        File log = new File(app.getFilesDir(), "state/terminal/" + id + ".log");
        // A log that does not exist yet reads as empty, so the wait goes on instead of failing.
        String output = await(() -> log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "",
                o -> o.contains(text));
        // The whole log is the failure message, showing what the session did print.
        assertTrue(output, output.contains(text));
        return output;
    }

    private String query(String id) throws Exception {
        String[] state = new String[1];
        // Final receiver of the ordered query. The state comes only from result extras, so if no
        // receiver sets them the answer stays null.
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // false asks for the existing extras without creating an empty bundle, so null
                // means none were set.
                Bundle extras = getResultExtras(false);
                state[0] = extras == null ? null : extras.getString("com.dalrarix.wishware.extra.SESSION_STATE");
            }
        };
        app.sendOrderedBroadcast(new Intent("com.dalrarix.wishware.action.QUERY_SESSION_STATE")
                .setPackage(app.getPackageName()).putExtra(SESSION_ID, id), null, result, null, Activity.RESULT_CANCELED, null, null);
        // Idling delivers the broadcast. Draining the receiver's static executor then lets its
        // off-thread answer complete before state[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        drain(ExternalSessionIntentReceiver.executor);
        return state[0];
    }

    private void send(String id, String text) throws Exception {
        // The text goes out as ACTION_SEND addressed to one session. It carries no newline unless
        // the caller adds one, so it may only stage a command.
        app.sendBroadcast(new Intent(Intent.ACTION_SEND).setPackage(app.getPackageName())
                .putExtra(SESSION_ID, id).putExtra(Intent.EXTRA_TEXT, text));
        shadowOf(Looper.getMainLooper()).idle();
        drain(ExternalSessionIntentReceiver.executor);
    }

    @Test
    public void shellActionOnTheHomeScreenOpensTheTerminal() throws Exception {
        // A finished onboarding: the App Builder profile provisioned and the steps completed.
        provision("app-builder");
        DeviceTools.place(app, "codex");
        // The onboarding state is written as complete, so the home screen's terminal card hands
        // over to the shell intent checked below.
        File onboarding = new File(app.getFilesDir(), "state/onboarding/state.properties");
        onboarding.getParentFile().mkdirs();
        Files.write(onboarding.toPath(), ("schema=1\nlast_completed=CREDENTIALS\nwelcome_animation_seen=true\n"
                + "complete=true\nfirst_time_install=false\n").getBytes(StandardCharsets.UTF_8));
        WishwareActivity home = Robolectric.buildActivity(WishwareActivity.class).setup().get();

        home.findViewById(R.id.home_terminal_card).performClick();
        Intent shell = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shell.getComponent().getClassName());
        assertEquals("com.dalrarix.wishware.OPEN_LOCAL_SHELL", shell.getAction());
        MainActivity a = open("codex", shell);
        assertTrue(MainActivity.isActive);
        assertEquals("codex", a.terminalMode);
        // A row ending in "not started" would mean the codex session never launched.
        assertFalse(row(a, "codex").endsWith("not started"));

        // A message on the command line reaches the codex program, which answers it.
        a.commandInput.setText("make a timer app");
        // IME_ACTION_SEND submits the command line the way the keyboard's send key does.
        a.commandInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle(a);
        // The reply counts the message: "make a timer app" has 4 words and 4+1+1+1+5+1+3 = 16
        // characters.
        assertOutput("codex", "codex: 4 words, 16 characters, first \"make\"");
    }

    @Test
    public void typedCommandsAndKeysRunInTheRawShell() throws Exception {
        MainActivity a = open("raw", null);
        assertTrue(a.inputMode);
        // The raw-mode field passes its text to the session at once.
        a.hiddenInput.setText("echo wish$((6*7))");
        // The raw field is emptied once its text is on its way to the session.
        assertEquals("", a.hiddenInput.getText().toString());
        settle(a);
        // Text with no newline leaves the shell waiting on the line, which the row shows as mode
        // and state on two lines.
        assertEquals("raw\nwaiting_input", row(a, "raw"));

        // Enter runs the staged line, and $((6*7)) expands to 42.
        button(a.rootLayout, "⏎").performClick();
        settle(a);
        assertOutput("raw", "wish42");
        assertEquals("raw\nidle", await(() -> row(a, "raw"), "raw\nidle"::equals));

        // Tab and Up reach the shell as the line that its read takes: a tab and ESC [ A.
        a.hiddenInput.setText("IFS= read -r keys\n");
        button(a.rootLayout, "Tab").performClick();
        button(a.rootLayout, "↑").performClick();
        button(a.rootLayout, "⏎").performClick();
        a.hiddenInput.setText("echo keys${#keys}\n");
        settle(a);
        assertOutput("raw", "keys4");
    }

    @Test
    public void aCommandWaitingInTheRawShellAlertsWhileTheTerminalIsPaused() throws Exception {
        // Granted so the app may post the waiting-input alert.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = open("raw", null);
        // A nested shell holds the terminal, quiet: it waits for the user.
        a.hiddenInput.setText("sh\n");
        settle(a);
        assertEquals("raw\nwaiting_input", await(() -> row(a, "raw"), "raw\nwaiting_input"::equals));

        terminal.pause();
        // idleFor moves the main looper's clock 900 ms ahead, so delayed work posted while paused
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        settle(a);
        // The alert is looked up by notification id 100.
        Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals("App Builder: Waiting for input", alert.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void drawerRowSwitchesTheSessionMode() throws Exception {
        MainActivity a = open("codex", null);
        row(a, "raw");
        int raw = Arrays.asList(a.rowKeys).indexOf("raw");

        // The click hides the drawer and marks the row "connecting..." at once, before the switch
        // work has settled.
        a.rowViews[raw].performClick();
        assertEquals(View.GONE, a.sessionDrawer.getVisibility());
        assertTrue(a.rowViews[raw].getText().toString().endsWith("connecting..."));
        settle(a);
        assertEquals("raw", a.terminalMode);
        // The switch is stored in active_mode, which open and a later launch read.
        assertEquals("raw", app.getSharedPreferences("wishware_terminal", 0).getString("active_mode", ""));
        assertTrue(a.rowViews[raw].isEnabled());
        assertEquals("raw\nidle", await(() -> row(a, "raw"), "raw\nidle"::equals));

        // A named session used last is the one that a plain launch opens again.
        File build = new File(app.getFilesDir(), "home/sessions/build.json");
        // A JSON file under home/sessions makes "build" a named session key that the drawer can
        // show.
        build.getParentFile().mkdirs();
        Files.write(build.toPath(), "{\"name\": \"Build\"}".getBytes(StandardCharsets.UTF_8));
        // The first activity is fully torn down before a second one is opened with build as the
        // stored mode.
        terminal.pause().stop().destroy();
        MainActivity again = open("build", null);
        assertEquals("build", again.terminalMode);
        assertFalse(row(again, "build").endsWith("not started"));
    }

    @Test
    public void settingsDialogSavesTheSessionConfigAndShowsItAgain() throws Exception {
        MainActivity a = open("codex", null);
        View dialog = openSettings(a);
        field(dialog, "SSH host").setText("build.example");
        // The port is entered as text. After Save the session's JSON file exists, and reopening
        // the dialog shows both values again.
        field(dialog, "SSH port").setText("2222");

        button(dialog, "Save").performClick();
        settle(a);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(app.getFilesDir(), "home/sessions/codex.json").isFile());

        dialog = openSettings(a);
        assertEquals("build.example", field(dialog, "SSH host").getText().toString());
        assertEquals("2222", field(dialog, "SSH port").getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
    }

    /** A key pair made with ssh-keygen; returns its private key file (the public one beside it ends in .pub). */
    public static File sshKey(File dir, String name) throws Exception {
        File key = new File(dir, name);
        // -N "" gives the key no passphrase, so BatchMode ssh can use it without a prompt. The
        // exit code must be 0.
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath())
                .inheritIO().start().waitFor());
        return key;
    }

    private static List<String> sshCommand(File key, String target, String command) {
        // -F /dev/null ignores any user ssh config, and IdentitiesOnly offers only this key.
        // BatchMode forbids prompts, so a refused key fails at once. The host-key options accept
        // the server's fresh key without recording it.
        return Arrays.asList("ssh", "-F", "/dev/null", "-i", key.getPath(), "-o", "IdentitiesOnly=yes",
                "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null",
                "-o", "LogLevel=ERROR", "-p", "8022", target, command);
    }

    /** Runs a command over ssh with the key; returns what it printed, errors included. */
    public static String ssh(File key, String target, String command) throws Exception {
        // stderr is merged into the output so that "Permission denied" and "Connection refused"
        // reach the caller.
        Process ssh = new ProcessBuilder(sshCommand(key, target, command)).redirectErrorStream(true).start();
        String output = new String(ssh.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end first, then the process gets up to 30 s to exit.
        assertTrue(ssh.waitFor(30, TimeUnit.SECONDS));
        return output;
    }

    @Test
    public void remoteAccessServesSshWithTheSavedKeysUntilDisabled() throws Exception {
        PackageInfo tailscale = new PackageInfo();
        tailscale.packageName = "com.tailscale.ipn";
        // The package is registered as installed before the activity opens.
        shadowOf(app.getPackageManager()).installPackage(tailscale);
        MainActivity a = open("codex", null);
        View dialog = openSettings(a);
        // The keys field is the one EditText whose input type is 655361.
        EditText keys = all(dialog, EditText.class, e -> e.getInputType() == 655361).get(0);
        File laptop = sshKey(app.getCacheDir(), "laptop");
        File stranger = sshKey(app.getCacheDir(), "stranger");

        // An empty key list is refused with a banner and nothing is saved.
        keys.setText("");
        button(dialog, "Save keys").performClick();
        settle(a);
        assertEquals("Paste at least one laptop public key", a.errorBanner.getText().toString());

        // The laptop's real public key plus a second ssh-rsa line commented laptop-b, so the
        // status later counts two keys. The stranger's key is never added.
        keys.setText(new String(Files.readAllBytes(new File(laptop.getPath() + ".pub").toPath()), StandardCharsets.UTF_8)
                + "ssh-rsa " + Base64.getEncoder().encodeToString(new byte[279]) + " laptop-b\n");
        button(dialog, "Save keys").performClick();
        settle(a);
        assertEquals("Laptop public key saved", a.errorBanner.getText().toString());

        button(dialog, "Enable").performClick();
        settle(a);
        String shown = a.errorBanner.getText().toString();
        assertTrue(shown, shown.startsWith("Remote SSH on: ssh -p 8022 "));
        // Exactly one label and one status text must show, which catches duplicated status views.
        assertEquals(1, all(dialog, TextView.class, t -> "Remote SSH on".contentEquals(t.getText())).size());
        assertEquals(1, all(dialog, TextView.class, t -> t.getText().toString().contains("\nKeys: 2\n")).size());
        Intent started;
        // Started services are skipped until REMOTE_ACCESS_START. If the queue runs out first,
        // started is null and the next assertion fails.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !"com.dalrarix.wishware.REMOTE_ACCESS_START".equals(started.getAction())) { }
        assertNotNull(started);

        // The machine's sshd serves the saved key alone, with the terminal sessions' home and PATH.
        String target = shown.substring(shown.lastIndexOf(' ') + 1);
        String home = new File(app.getFilesDir(), "home").getAbsolutePath();
        // Expected output: 42, then pwd prints the home folder. ${PATH%%:*} cuts everything from
        // the first colon, leaving the first PATH entry, home/bin, and printf adds the literal
        // colon.
        assertEquals("42\n" + home + "\n" + home + "/bin:", ssh(laptop, target, "echo $((6*7)); pwd; printf %s: ${PATH%%:*}"));
        // The stranger's key was never saved, so sshd refuses it.
        assertTrue(ssh(stranger, target, "true").contains("Permission denied"));

        // A held connection makes the status count one client.
        Process session = new ProcessBuilder(sshCommand(laptop, target, "sleep 30")).start();
        try {
            assertEquals("Remote SSH connected: 1 client",
                    await(() -> a.remoteAccess.refreshStatus().statusText(), "Remote SSH connected: 1 client"::equals));
            button(dialog, "Disable").performClick();
            settle(a);
            assertEquals("Remote SSH off", a.errorBanner.getText().toString());
            // Disabling ends the held session within 20 s, and new connections are then refused.
            assertTrue(session.waitFor(20, TimeUnit.SECONDS));
            assertTrue(ssh(laptop, target, "true").contains("Connection refused"));
        } finally {
            session.destroy();
        }

        // sshd ended from outside: the next watchdog tick switches access off.
        button(dialog, "Enable").performClick();
        settle(a);
        assertTrue(a.remoteAccess.refreshStatus().active);
        // sshd is stopped from outside the app by killing the host's child processes whose command
        // ends in /sshd.
        ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("/sshd"))
                .forEach(ProcessHandle::destroyForcibly);
        assertEquals("false", await(() -> String.valueOf(a.remoteAccess.refreshStatus().active), "false"::equals));
        // The watchdog's result carries the reason in its assetPath field, and enabled is cleared
        // afterwards.
        assertEquals("Remote SSH off: server stopped", a.remoteAccess.watchdogTick().assetPath);
        assertFalse(a.remoteAccess.refreshStatus().enabled);
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
    }

    @Test
    public void externalSendRunsACommandInTheSessionAndTheQueryAnswersIt() throws Exception {
        open("raw", null);
        // Off unless the user allowed it: nothing is typed and nothing answers.
        send("raw", "echo blocked\n");
        // External input is off by default, so no receiver answers and the result stays null.
        assertNull(query("raw"));

        app.getSharedPreferences("wishware_terminal", 0).edit().putBoolean("allow_external_session_input", true).commit();
        // After the flag is set, the query is polled until the session reports idle.
        assertEquals("idle", await(() -> query("raw"), "idle"::equals));
        send("raw", "echo sent$((40+2))");
        // Without a newline the shell still waits, so the state is waiting_input.
        assertEquals("waiting_input", query("raw"));
        send("raw", "\n");
        // "blocked" was never typed, so it must be absent from the log even after the allowed
        // command ran.
        assertFalse(assertOutput("raw", "sent42").contains("blocked"));
        assertEquals("idle", await(() -> query("raw"), "idle"::equals));
        // An id with no session answers "missing" rather than null.
        assertEquals("missing", query("no-such-session"));
    }

    @Test
    public void localRuntimeStartRunsInTheForegroundUntilStopped() throws Exception {
        // The session_name extra becomes the foreground notification's text.
        Intent start = new Intent("com.dalrarix.wishware.LOCAL_RUNTIME_START").putExtra("session_name", "Codex");
        ServiceController<LocalRuntimeService> controller =
                Robolectric.buildService(LocalRuntimeService.class, start).create().startCommand(0, 1);
        LocalRuntimeService service = controller.get();
        drain(service.executor);
        assertTrue(service.pathsConfigured);
        assertFalse(service.runtimeStartQueued);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Codex", shown.extras.getString(Notification.EXTRA_TEXT));

        // Same service instance, new intent and start id 2. Stopping clears runtimeRequested and
        // the service stops itself.
        controller.withIntent(new Intent("com.dalrarix.wishware.LOCAL_RUNTIME_STOP")).startCommand(0, 2);
        drain(service.executor);
        assertFalse(LocalRuntimeService.runtimeRequested);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void provisionProfileInstallsAppBuilderAndRefusesOtherProfiles() throws Exception {
        // Any profile but app-builder fails, and the status records the service-intent phase.
        provision("desktop");
        assertEquals("failed", provisioningStatus().getProperty("state"));
        assertEquals("service-intent", provisioningStatus().getProperty("phase"));

        provision("app-builder");
        assertEquals("ready", provisioningStatus().getProperty("state"));
        assertEquals("complete", provisioningStatus().getProperty("phase"));
        assertTrue(CoreAssetInstaller.isProfileComplete(app.getFilesDir(), "app-builder"));
    }

    /** The Codex sign-in status line of the settings dialog, once the sign-in executor is quiet. */
    private static String signInStatus(MainActivity a, View dialog) throws Exception {
        // Three drains let a check and the UI update it posts both finish before the status line
        // is read.
        for (int i = 0; i < 3; i++) drain(a.signInExecutor);
        return all(dialog, TextView.class, t -> t.getText().toString().startsWith("Sign-in status: ")).get(0)
                .getText().toString();
    }

    @Test
    public void codexSignInAndSignOutFromTheSettingsDialog() throws Exception {
        MainActivity a = open("codex", null);
        View dialog = openSettings(a);
        // With no codex tool placed, the status reads not installed and device sign-in stays
        // disabled.
        assertEquals("Sign-in status: Codex is not installed", signInStatus(a, dialog));
        assertFalse(button(dialog, "Device sign-in").isEnabled());

        DeviceTools.place(app, "codex");
        button(dialog, "Check").performClick();
        assertEquals("Sign-in status: Not signed in", signInStatus(a, dialog));
        assertFalse(button(dialog, "Sign out of Codex").isEnabled());

        // Device sign-in closes the dialog, switches the terminal to raw mode and types the
        // sign-in command there, as the log then shows.
        button(dialog, "Device sign-in").performClick();
        settle(a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("raw", a.terminalMode);
        assertEquals("Follow the URL and one-time code in the terminal.", a.errorBanner.getText().toString());
        // The raw shell runs the command that the app typed into it.
        assertOutput("raw", "Successfully logged in");

        dialog = openSettings(a);
        assertEquals("Sign-in status: Signed in with ChatGPT", signInStatus(a, dialog));
        // Signing out returns the status to "Not signed in" and disables the button again.
        button(dialog, "Sign out of Codex").performClick();
        assertEquals("Sign-in status: Not signed in", signInStatus(a, dialog));
        assertEquals("Signed out of Codex", a.errorBanner.getText().toString());
        assertFalse(button(dialog, "Sign out of Codex").isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
    }
}
