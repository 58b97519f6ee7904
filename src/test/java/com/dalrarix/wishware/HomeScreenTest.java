/*
 * Exercises the home screen, the apps list, sign-in and the mana bar against a local HTTPS server
 * started for each test, with onboarding already completed. setUp turns animations off, starts the
 * server with a keystore and trust password from system properties, and runs finishOnboarding;
 * tearDown stops the server. Screens open through shown, so their views count as visible and
 * focused, and waiting reuses ChatActivityTest.await. Test data is written straight into the app's
 * files and shared preferences before a screen opens.
 */
package com.dalrarix.wishware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dalrarix.wishware.ChatActivityTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import app.alvilia.AlviliaClient;
import app.assets.CoreAssetInstaller;
import app.claw.RuntimeDeployer;
import app.onboarding.OnboardingStateStore;
import app.onboarding.StoreState;

import com.dalrarix.wishware.alvilia.AlviliaLoginActivity;
import com.dalrarix.wishware.ui.ManaBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import stubs.StandInHttpsServer;

/** The home screen, the apps list, sign-in and the mana balance, against the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;
    /**
     * Started fresh in every setUp; tests set its balance and spentToday or ask it to issue an
     * access token.
     */
    private StandInHttpsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // System animations off, as the app supports: no endless frames, the refill lands at once.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        ValueAnimator.setDurationScale(0f);
        // The third argument is a new empty temporary directory for each test, so no files carry
        // over between tests.
        server = StandInHttpsServer.start(new File(System.getProperty("stub.keystore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(),
                Files.createTempDirectory("updates").toFile());
        // Every test starts with onboarding finished, so home opens with the provisioned profile
        // and completed steps in place.
        finishOnboarding(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What onboarding leaves behind: the profile provisioned by the app's provisioner, and the steps done. */
    static void finishOnboarding(Context context) throws Exception {
        File files = context.getFilesDir();
        // Assets go in first, because the provisioning script run next is one of the installed
        // files.
        CoreAssetInstaller.installAssets(context, files);
        // Runs the script under sh with the app-builder argument; stderr is merged, so a failing
        // exit shows the whole output as the assertion message.
        Process provisioner = new ProcessBuilder("sh", new File(files, "home/.blackwall-provision-profile.sh").getPath(),
                "app-builder").redirectErrorStream(true).start();
        String log = new String(provisioner.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is read only after all output is consumed, so the process cannot block on
        // a full pipe.
        assertEquals(log, 0, provisioner.waitFor());
        new OnboardingStateStore(0, files).write(new StoreState(5, true, true, false));
    }

    /**
     * Builds one affair as a JSON string: fields follows two fixed header lines, and each newline
     * becomes the two characters backslash and n, so the note text stays a single JSON string.
     */
    private static String affair(String id, String name, long updated, String ts, String fields) {
        String text = ("wishware.kind: app\nwishware.snapshot_version: 1\n" + fields).replace("\n", "\\n");
        return "{\"affair_id\":\"" + id + "\",\"manage\":\"" + name + "\",\"updated_ms\":" + updated
                + ",\"notes\":[{\"ts\":\"" + ts + "\",\"text\":\"" + text + "\"}]}";
    }

    /**
     * Shows the screen as the window manager does on a device: app visible (Robolectric adds the
     * window without that flag, so views see it GONE) and focused.
     */
    private static <T extends Activity> T shown(ActivityController<T> controller) {
        ((ViewRootImpl) controller.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Idled so the visibility change reaches the views before focus is given.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.windowFocusChanged(true).get();
    }

    private WishwareActivity openHome() {
        return shown(Robolectric.buildActivity(WishwareActivity.class).setup());
    }

    private ManaBarView manaBar(WishwareActivity home) {
        return home.findViewById(R.id.home_mana_bar);
    }

    @Test
    public void homeListsTwoBuiltAppsFromAffairsAndLaunchesOne() throws Exception {
        // Affairs are read from the fclaw home's memory state file; two are written, one installed
        // app and one still building.
        File affairs = new File(RuntimeDeployer.fclawHome(app), "workspace/memory/state/affairs.json");
        affairs.getParentFile().mkdirs();
        Files.writeString(affairs.toPath(), "{\"affairs\":["
                + affair("a1", "Tip Calculator", 2000, "2025-01-02T09:41:07Z", "wishware.project_id: tip\n"
                + "wishware.package_name: com.example.tip\nwishware.version_name: 1.2\nwishware.build_state: succeeded\n"
                + "wishware.install_state: installed\nwishware.event: installed")
                + "," + affair("a2", "Weather", 1000, "2025-01-01T08:00:00Z", "wishware.project_id: weather\n"
                + "wishware.build_state: running\nwishware.event: build_started") + "]}");
        // The tip package gets a launcher activity, so its card has something to start; Weather
        // has no package name and nothing is registered for it.
        ComponentName tip = new ComponentName("com.example.tip", "com.example.tip.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tip);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tip, launcher);

        WishwareActivity home = openHome();
        ViewGroup cards = home.findViewById(R.id.home_apps_list);
        // The cards fill in after the screen opens, so their count is polled.
        await("two app cards", () -> cards.getChildCount() == 2);
        TextView firstTitle = cards.getChildAt(0).findViewById(R.id.apps_card_title);
        TextView secondStatus = cards.getChildAt(1).findViewById(R.id.apps_card_status);
        // Tip Calculator comes first; it has the newer updated_ms, 2000 against 1000, and the
        // later note timestamp.
        assertEquals("Tip Calculator", firstTitle.getText().toString());
        // A build_state of running is shown as Building.
        assertEquals("Building", secondStatus.getText().toString());
        ViewGroup recent = home.findViewById(R.id.home_activity_list);
        assertEquals(3, recent.getChildCount()); // the header and one row per event
        TextView detail = recent.getChildAt(1).findViewById(R.id.home_activity_detail);
        // The first event row shows the install event's label and the note time as hours and
        // minutes.
        assertEquals("Installed  •  09:41", detail.getText().toString());

        cards.getChildAt(0).performClick();
        // Clicking the card starts the launcher activity registered above.
        assertEquals(tip, shadowOf(home).getNextStartedActivity().getComponent());

        home.findViewById(R.id.home_apps_view_all).performClick();
        Intent all = shadowOf(home).getNextStartedActivity();
        // Robolectric only records the started intent, so the apps activity is built from that
        // intent directly.
        WishwareAppsActivity apps = Robolectric.buildActivity(WishwareAppsActivity.class, all).setup().get();
        await("the apps list", () -> apps.appsList.getChildCount() == 2);
        // With two apps listed, the empty view is hidden.
        assertEquals(TextView.GONE, apps.emptyView.getVisibility());
    }

    @Test
    public void signInThroughTheStandInSavesTheKeyAndSignOutRemovesIt() throws Exception {
        WishwareActivity home = openHome();
        ManaBarView bar = manaBar(home);
        // State 3 is what the bar shows with no key saved; the expired-key test below ends in the
        // same state.
        assertEquals(3, bar.state);
        assertTrue(bar.performClick());
        Intent start = shadowOf(home).getNextStartedActivity();
        ActivityController<AlviliaLoginActivity> controller =
                Robolectric.buildActivity(AlviliaLoginActivity.class, start).setup();
        AlviliaLoginActivity login = controller.get();
        // The browser's part: it opens the login page, which redirects to the app's callback.
        Uri page = shadowOf(login).getNextStartedActivity().getData();
        HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302's Location, the app's callback, can be handed to
        // the activity as a new VIEW intent.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));

        await("sign-in finished", () -> !login.busy);
        assertEquals(app.getString(R.string.alvilia_login_complete, 0), login.statusView.getText().toString());
        assertTrue(login.isFinishing());
        AlviliaClient client = new AlviliaClient(app);
        assertTrue(client.hasValidKey());
        assertTrue(app.getSharedPreferences("wishware_alvilia_profile", 0).getString("flooflytics_id", "")
                .startsWith("fl_"));

        // Clearing credentials also deletes the endpoint secret file under the fclaw home.
        client.clearCredentials();
        assertFalse(client.hasValidKey());
        assertFalse(new File(RuntimeDeployer.fclawHome(app), "secrets/endpoint:openai_key").exists());
    }

    @Test
    public void balanceShowsTheStandInsUnpaidAnswer() throws Exception {
        // A token issued by this server, so the balance request is accepted.
        new AlviliaClient(app).saveCredential(server.issueAccessToken());
        WishwareActivity home = openHome();
        ManaBarView bar = manaBar(home);
        await("the balance", () -> bar.state == 1);
        // With nothing set on the server, the well is 0 of 2,000, with nothing spent and nothing
        // in reserve.
        assertEquals("0 of 2,000 mana in the current well. Spent today 0. Reserve mana 0.",
                bar.getContentDescription().toString());
        assertTrue(home.findViewById(R.id.home_buy_mana).isEnabled());
    }

    @Test
    public void lowWellRefillsFromTheReserveAndTheRefillIsStored() throws Exception {
        new AlviliaClient(app).saveCredential(server.issueAccessToken());
        // Server balance 5000, with 300 already spent today.
        server.balance = 5000;
        server.spentToday = 300;
        // The well saved on this device: 50 left after today's 300.
        app.getSharedPreferences("wishware_mana_well", Context.MODE_PRIVATE).edit().putBoolean("initialized", true)
                .putString("usage_day", LocalDate.now().toString()).putLong("spent_today", 300).putLong("well", 50)
                .commit();
        ManaBarView bar = manaBar(openHome());
        // Trace: the 5000 balance splits into a full well of 2000 and 3000 in reserve; a null
        // balanceRequest means no request is still pending.
        await("the refill", () -> bar.state == 1 && bar.wellMana == 2000 && bar.balanceRequest == null);
        assertEquals(3000, bar.reserveMana);
        // Polled on its own, since the stored well may be written after the bar updates.
        await("the stored refill", () -> app.getSharedPreferences("wishware_mana_well", Context.MODE_PRIVATE)
                .getLong("well", 0) == 2000);
    }

    @Test
    public void expiredSignInShowsNoManaAndForgetsTheKey() throws Exception {
        // A well-formed key that the balance server never issued answers 401.
        new AlviliaClient(app).saveCredential("mw_" + "expired0123456789abcdefghijklmnop");
        WishwareActivity home = openHome();
        ManaBarView bar = manaBar(home);
        // Both must hold: the key is dropped after the 401 and the bar is back in state 3.
        await("signed out", () -> !new AlviliaClient(app).hasValidKey() && bar.state == 3);
        // Buying is disabled while the bar stays clickable, as in the sign-in test where a click
        // on it opens sign-in.
        assertFalse(home.findViewById(R.id.home_buy_mana).isEnabled());
        assertTrue(bar.isClickable());
    }
}
