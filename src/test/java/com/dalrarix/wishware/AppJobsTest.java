/*
 * Drives the app's entry points under Robolectric and checks where each one leads. The entry
 * points are the launcher, the buttons and tabs of the home, claw and settings screens, the boot
 * and package broadcasts, the installer and update status callbacks, and an activation screen
 * started from outside. The helpers read Robolectric's queues of started activities and services,
 * which are consumed as they are read. So a test first drains the service queue when only later
 * starts should count. Started intents are resolved against the manifest rather than trusted by
 * class name, so an undeclared or disabled component fails.
 */
package com.dalrarix.wishware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import app.alvilia.AlviliaClient;
import app.assets.ApkInstallStore;
import app.assets.ApkInstallWorker;
import app.claw.ClawStateStore;
import app.claw.SupervisionState;
import app.dispatch.LocalStateStore;
import app.onboarding.OnboardingGate;
import app.update.UpdateManager;
import app.update.UpdateManifest;
import app.update.UpdateState;

import com.dalrarix.blackwallcore.NetworkActivationActivity;
import com.dalrarix.wishware.terminal.MainActivity;
import com.dalrarix.wishware.terminal.RemoteAccessController;
import com.dalrarix.wishware.terminal.RemoteAccessService;
import com.dalrarix.wishware.terminal.TerminalTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's parts as its start, its screens and Android's broadcasts reach them: each started
 * component must resolve through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Each test method runs on a fresh instance, so these handles come from the application
     * Robolectric sets up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packages = app.getPackageManager();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Checks that the started intent resolves, through the manifest, to the expected screen. */
    private Intent resolvesTo(Intent started, Class<? extends Activity> expected) {
        // resolveActivity with no flags consults the declared components and returns null when
        // none matches, which the next assertion reports with the intent in its message.
        ResolveInfo declared = packages.resolveActivity(started, 0);
        assertNotNull(started + " resolves", declared);
        assertEquals(expected.getName(), declared.activityInfo.name);
        return started;
    }

    /**
     * Clicks the view and reads the next queued activity start; because the queue is consumed,
     * each call checks the start its own click caused, provided that click started exactly one
     * activity.
     */
    private Intent opens(Activity from, int viewId, Class<? extends Activity> expected) {
        from.findViewById(viewId).performClick();
        return resolvesTo(shadowOf(from).getNextStartedActivity(), expected);
    }

    /**
     * getNextStartedService removes each intent it returns, so calling this and ignoring the
     * result clears every service start recorded so far.
     */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started.add(next);
        return started;
    }

    @Test
    public void launcherCardsMenuAndTabsStartTheDeclaredScreens() throws Exception {
        // setPackage limits resolution to this app, so a launcher activity of some other installed
        // package cannot satisfy the check.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        resolvesTo(launcher, WishwareActivity.class);
        // Onboarding has to be finished first; otherwise the gated screens the home buttons lead
        // to would not resolve.
        HomeScreenTest.finishOnboarding(app);
        // The next start finds onboarding done and enables the gated screens.
        OnboardingGate.syncActivityStates(app);

        // create() alone is enough here: it inflates the views whose click listeners the following
        // steps exercise.
        WishwareActivity home = Robolectric.buildActivity(WishwareActivity.class).create().get();
        // Three different views lead into chat, one of them the placeholder shown when there are
        // no apps.
        for (int chat : new int[] {R.id.home_chat_card, R.id.nav_chat, R.id.home_apps_empty}) {
            opens(home, chat, ChatActivity.class);
        }
        opens(home, R.id.home_claw_card, ClawActivity.class);
        opens(home, R.id.home_runtime_status, ClawActivity.class);
        opens(home, R.id.nav_settings, SettingsActivity.class);
        home.findViewById(R.id.home_menu_button).performClick();
        // The popup's listener is called directly with item 0, the entry expected to open
        // settings.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        resolvesTo(shadowOf(home).getNextStartedActivity(), SettingsActivity.class);
        home.findViewById(R.id.home_feedback_card).performClick();
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Only the prefix is compared, because a subject value follows it.
        assertTrue(feedback.getDataString(), feedback.getDataString().startsWith("mailto:feedback@support.example?subject="));
        home.findViewById(R.id.home_buy_mana).performClick();
        assertEquals("https://portal.example/account", shadowOf(home).getNextStartedActivity().getDataString());

        ClawActivity claw = Robolectric.buildActivity(ClawActivity.class).create().get();
        String[] tools = {"pulse", "tokenwatch", "runflow"};
        int[] tabs = {R.id.claw_pulse_tab, R.id.claw_tokenwatch_tab, R.id.claw_runflow_tab};
        // tools[i] pairs with tabs[i]: every tab starts the same tool activity and differs only in
        // the claw_tool extra, for example the first tab passes pulse.
        for (int tab = 0; tab < tabs.length; tab++) {
            assertEquals(tools[tab], opens(claw, tabs[tab], ClawToolActivity.class).getStringExtra("claw_tool"));
        }
        opens(claw, R.id.claw_config_tab, ClawConfigActivity.class);
        opens(claw, R.id.nav_home, WishwareActivity.class);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
        // The advanced button reopens SettingsActivity itself; the intent it started then builds a
        // second instance, which must read advancedMode from that intent.
        Intent advanced = opens(settings, R.id.settings_advanced_options, SettingsActivity.class);
        SettingsActivity advancedSettings = Robolectric.buildActivity(SettingsActivity.class, advanced).create().get();
        assertTrue(advancedSettings.advancedMode);
        // The terminal entry exists only in advanced mode and starts MainActivity with a custom
        // action rather than by class alone.
        assertEquals("com.dalrarix.wishware.OPEN_LOCAL_SHELL",
                opens(advancedSettings, R.id.app_settings_open_terminal, MainActivity.class).getAction());
    }

    @Test
    public void settingsSignOutAndEffectsSwitchReachTheAccountAndTheHomeRipple() throws Exception {
        HomeScreenTest.finishOnboarding(app);
        // A well-formed key is saved first, so the account action has a signed-in state to sign
        // out of.
        new AlviliaClient(app).saveCredential("mw_" + "0123456789abcdef0123456789abcdef");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.accountAction.performClick();
        // The outcome is polled with await, which also runs the main looper, so work posted back
        // to it can finish before the check.
        ChatActivityTest.await("signed out", () -> !new AlviliaClient(app).hasValidKey());

        // The effects switch starts on, and one click turns it off; a home screen created
        // afterwards reads the setting and hides its surface as INVISIBLE rather than GONE.
        assertTrue(settings.visualTricksSwitch.isChecked());
        settings.visualTricksSwitch.performClick();
        WishwareActivity home = Robolectric.buildActivity(WishwareActivity.class).setup().get();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.home_magic_surface).getVisibility());
    }

    @Test
    public void settingsRemoteAccessRunsTheServiceUntilItsNotificationStopsIt() throws Exception {
        // Registers a package with this name in the shadow package manager before the settings
        // screen reads the remote access state.
        PackageInfo tailscale = new PackageInfo();
        tailscale.packageName = "com.tailscale.ipn";
        shadowOf(packages).installPackage(tailscale);
        // Points the app's native library directory at the JVM's java.library.path, so native code
        // located through the application info is found on the host.
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path")).getAbsolutePath();
        // The native side lives as long as the JVM: an earlier test may have left access on.
        new RemoteAccessController(app).disableRemoteAccess();
        Intent advanced = new Intent(app, SettingsActivity.class).putExtra("wishware_settings_advanced", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, advanced).setup().get();
        // Waits until the screen has loaded the remote access state and is no longer busy, so the
        // key field and buttons below act on a settled screen.
        ChatActivityTest.await("remote access state", () -> settings.sshState != null && !settings.busy);
        // TerminalTest.sshKey creates a key pair in the cache directory; the public half, read
        // from the .pub file beside it, is pasted in and saved as an allowed key.
        File laptop = TerminalTest.sshKey(app.getCacheDir(), "laptop");
        settings.sshPublicKey.setText(new String(Files.readAllBytes(new File(laptop.getPath() + ".pub").toPath()), StandardCharsets.UTF_8));
        settings.sshKeySaveButton.performClick();
        ChatActivityTest.await("key saved", () -> !settings.busy);
        // Drops any service starts made so far, so the list collected after the toggle holds only
        // what the toggle caused.
        startedServices();

        settings.sshToggleButton.performClick();
        List<Intent> started = new ArrayList<>();
        // Each poll drains the queue into started until at least one start appears, since the
        // toggle may start the service only after other work completes.
        ChatActivityTest.await("service started", () -> {
            started.addAll(startedServices());
            return !started.isEmpty();
        });
        assertEquals("com.dalrarix.wishware.REMOTE_ACCESS_START", started.get(0).getAction());
        // Builds the service from the captured intent and runs it as start id 1; the stop command
        // later runs as start id 2.
        ServiceController<RemoteAccessService> controller =
                Robolectric.buildService(RemoteAccessService.class, started.get(0)).create().startCommand(0, 1);
        RemoteAccessService service = controller.get();
        // Waits for an empty task on the service's executor, then idles the main looper so that
        // results posted back to it reach the notification.
        service.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        String text = shown.extras.getString(Notification.EXTRA_TEXT);
        // Everything after the last space in the notification text is handed to TerminalTest.ssh;
        // logging in with the saved key must work and run the command, where 6*7 prints 42.
        assertEquals("42\n", TerminalTest.ssh(laptop, text.substring(text.lastIndexOf(' ') + 1), "echo $((6*7))"));

        // The notification's first action carries the stop intent; it must resolve to
        // RemoteAccessService, and delivering it as a second command must make the service stop
        // itself and leave access disabled.
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(RemoteAccessService.class.getName(), packages.resolveService(stop, 0).serviceInfo.name);
        controller.withIntent(stop).startCommand(0, 2);
        service.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(new RemoteAccessController(app).refreshStatus().enabled);
    }

    @Test
    public void bootStartsTheSupervisorOnlyWhenTheRuntimeShouldRun() throws Exception {
        // Clears earlier starts; with no supervision state saved, a boot broadcast must start
        // nothing.
        startedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().isEmpty());

        // After this supervision state is written, the same broadcast must start exactly the
        // reconcile action, and that action must resolve to the supervisor service.
        new ClawStateStore(app, 1).writeSupervision(new SupervisionState(1, 1L, false, 0L, 0, 0L, "", "", 0L));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reconcile = startedServices().get(0);
        assertEquals("com.dalrarix.wishware.action.CLAW_RECONCILE", reconcile.getAction());
        assertEquals(ClawSupervisorService.class.getName(), packages.resolveService(reconcile, 0).serviceInfo.name);
    }

    @Test
    public void removedAndAddedPackagesUpdateTheUninstallRecord() {
        // One record file per removed package, named after it: the removal broadcast creates it
        // and a later add of the same package deletes it.
        File record = new File(app.getFilesDir(), "state/wishware-ui/uninstalls/com.example.gone.properties");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(record.isFile());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gone")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(record.exists());
    }

    @Test
    public void installerAskingForApprovalIsNotifiedAndHomeOpensTheConfirmation() throws Exception {
        HomeScreenTest.finishOnboarding(app);
        // A job the supervisor has committed to Android's installer as session 7.
        File job = new File(app.getFilesDir(), "state/apk-installs/jobs/install-1");
        // mkdirs must succeed, so no job of this id exists before the test lays it out.
        assertTrue(job.mkdirs());
        Files.write(new File(job, "payload.apk").toPath(), new byte[] {'P', 'K', 3, 4});
        Files.writeString(new File(job, "request.properties").toPath(), "format=1\nrequestId=install-1\nlaunch=false\n");
        Files.writeString(new File(job, "status.properties").toPath(), "format=1\nrequestId=install-1\nstate=committed\nsessionId=7\n");
        // An explicit installer component, so that the test can later check that exactly this
        // component is what the home screen starts.
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));

        // Android's installer answers through the commit's status PendingIntent.
        new ApkInstallWorker(app, InstallerStatusReceiver.class).createCommitCallback(7, "install-1").sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, confirmation), null, null);
        // Idling runs the receiver the callback targets before the store and notifications are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // PENDING_USER_ACTION moves the job to installer_open and posts notification 101, whose
        // tap opens the home screen.
        assertEquals("installer_open", new ApkInstallStore(app).getJob("install-1").getState());
        Notification shown = shadowOf(notifications).getNotification(101);
        resolvesTo(shadowOf(shown.contentIntent).getSavedIntent(), WishwareActivity.class);
        // The receiver also brings the home screen forward, which opens the confirmation.
        Intent resume = resolvesTo(shadowOf(app).getNextStartedActivity(), WishwareActivity.class);
        // Home, created with the intent the receiver started, starts the saved confirmation; only
        // the component is compared.
        WishwareActivity home = Robolectric.buildActivity(WishwareActivity.class, resume).create().get();
        assertEquals(confirmation.getComponent(), shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void updateAwaitingApprovalIsNotifiedAndOfferedAgainAfterARestart() throws Exception {
        // The same 64-character value serves as the APK hash and the certificate hash;
        // apk_size_bytes 4 matches the four bytes written below as the pending APK.
        String sha = "ab".repeat(32);
        UpdateManifest manifest = UpdateManifest.parse(("{\"schema_version\":1,\"track\":\"power\","
                + "\"application_id\":\"com.vendor.wishware\",\"version_name\":\"0.1.77\",\"version_code\":77,"
                + "\"minimum_supported_version_code\":70,\"apk_url\":\"https://downloads.vendor.example/wishware/0.1.77/"
                + "Wishware-0.1.77-arm64-v8a.apk\",\"apk_sha256\":\"" + sha + "\",\"apk_size_bytes\":4,"
                + "\"signing_certificate_sha256\":\"" + sha + "\",\"min_sdk\":28,\"target_sdk\":28,\"abi\":\"arm64-v8a\","
                + "\"published_at\":\"2025-01-02T03:04:05Z\"}").getBytes(StandardCharsets.UTF_8));
        LocalStateStore store = UpdateManager.storage(app);
        // The state is saved with session 12, the session the status intent below is created for.
        store.saveState(new UpdateState(7, manifest, "", System.currentTimeMillis(), "", "", 4L, 12, 76L));
        Files.write(store.pendingApkFile().toPath(), new byte[] {'P', 'K', 3, 4});
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller");

        // No screen is shown, so the confirmation waits in a notification.
        UpdateManager.statusIntent(app, 12).sendIntent(app, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the callback the stored status is 8, and notification 43_001 replays the
        // installer's confirmation action when tapped.
        assertEquals(8, store.loadState().status);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(43_001).contentIntent).getSavedIntent();
        assertEquals(confirmation.getAction(), tap.getAction());

        // The process ends unanswered; at the next start session 12 is gone and the update is offered again.
        ((WishwareApplication) app).onCreate();
        // Start-up moves the status from 8 to 5 and replaces the same notification id with one
        // that opens SettingsActivity.
        assertEquals(5, store.loadState().status);
        tap = shadowOf(shadowOf(notifications).getNotification(43_001).contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void networkActivationStartedFromOutsideReportsOk() {
        // A class-name intent like one from another app must resolve, and the activity must be
        // exported, or outside callers could not start it.
        Intent external = new Intent().setClassName(app.getPackageName(), NetworkActivationActivity.class.getName());
        resolvesTo(external, NetworkActivationActivity.class);
        assertTrue(packages.resolveActivity(external, 0).activityInfo.exported);
        // setup() takes the activity through create, start and resume before its result code is
        // read.
        Activity activation = Robolectric.buildActivity(NetworkActivationActivity.class, external).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
        // Finishing is what hands the result to the caller and takes the blank screen away.
        assertTrue(activation.isFinishing());
    }
}
