package com.dalrarix.wishware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.claw.ClawStateStore;
import app.onboarding.FirstRunPreparer;
import app.onboarding.OnboardingGate;

import com.sun.security.auth.module.UnixSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** First start through onboarding, and the transcription key in advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSettingsTest {
    /** Runs the main looper (and its clock) until the condition holds. */
    static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void freshInstallIsPreparedThroughOnboardingWhichThenOpensTheOtherScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        ComponentName settings = new ComponentName(app, SettingsActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(settings));
        // A new process: first-run preparation has not run yet. The host gives the app its uid,
        // pid and native library folder as a device does.
        FirstRunPreparer.STARTED.set(false);
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path")).getAbsolutePath();
        // The device runtime's package helper, which the provisioner installs the toolchain with.
        DeviceTools.place(app, "bwpkg");
        // An old build guide with its end marker before its start makes the first preparation fail.
        File guide = new File(app.getFilesDir(), "home/PERSONAL_ANDROID_BUILD_GUIDE.md");
        Files.writeString(guide.toPath(), "<!-- WISHWARE APP SETTINGS END -->\n<!-- WISHWARE APP SETTINGS START -->\n");

        WishwareActivity home = Robolectric.buildActivity(WishwareActivity.class).create().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        assertEquals(1, onboarding.screen);
        onboarding.welcomePage.performClick();
        onboarding.welcomeNext.performClick();
        assertEquals(2, onboarding.screen);
        await("preparation failed", 60_000, () -> onboarding.progress.mandatoryFailure);
        assertTrue(onboarding.failureText.getText().toString().contains("LEGACY_BUILD_GUIDE_MARKERS_INVALID"));
        // Retry, once the cause is gone, runs the preparation again.
        assertTrue(guide.delete());
        onboarding.retryButton.performClick();
        await("retry under way", 5_000, () -> !onboarding.progress.mandatoryFailure);

        // The first-run thread deploys the runtime and runs the provisioner, whose ready status the
        // checklist picks up.
        await("provisioning ready", 240_000, () -> onboarding.progress.ready || onboarding.progress.mandatoryFailure);
        assertFalse(onboarding.failureText.getText().toString(), onboarding.progress.mandatoryFailure);
        await("checklist drawn", 5_000, onboarding.preparingNext::isEnabled);
        assertEquals(View.VISIBLE, onboarding.completionPanel.getVisibility());
        // Then preparation makes the factory signing key with the installed JDK's keytool and
        // starts the supervisor, seeded to run the agent runtime by default.
        ClawStateStore claw = new ClawStateStore(app, 1);
        File signingKey = new File(app.getNoBackupFilesDir(), "project-signing/factory-signing.p12");
        // The seeded state is written just before the supervisor's start is sent.
        await("supervisor started", 30_000, () -> claw.getSupervision().revision == 1L && signingKey.isFile()
                && shadowOf((Application) app).getAllStartedServices().stream()
                        .anyMatch(service -> "com.dalrarix.wishware.action.CLAW_START".equals(service.getAction())));
        assertEquals(1, claw.getSupervision().status);

        onboarding.preparingNext.performClick();
        assertEquals(3, onboarding.screen);
        onboarding.findViewById(R.id.onboarding_keys_skip).performClick();
        assertTrue(onboarding.isFinishing());
        assertTrue(OnboardingGate.isOnboardingComplete(onboarding));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packages.getComponentEnabledSetting(settings));
        assertEquals(WishwareActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void advancedSettingsSaveAWellFormedTranscriptionKeyAndRefuseAMalformedOne() throws Exception {
        Intent advanced = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("wishware_settings_advanced", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, advanced).setup().get();
        SharedPreferences prefs = settings.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE);
        assertEquals(settings.getString(R.string.app_settings_key_missing), settings.whisperStatus.getText().toString());

        settings.whisperInput.setText("gsk_has space");
        settings.whisperSaveButton.performClick();
        assertEquals(settings.getString(R.string.app_settings_key_invalid), settings.saveStatus.getText().toString());
        assertFalse(prefs.contains("groq_api_key"));

        settings.whisperInput.setText("  gsk_0123456789abcdef  ");
        settings.whisperSaveButton.performClick();
        String saved = settings.getString(R.string.app_settings_key_saved);
        await("key saved", 5_000, () -> saved.contentEquals(settings.saveStatus.getText()));
        assertEquals("gsk_0123456789abcdef", prefs.getString("groq_api_key", ""));
        assertEquals("", settings.whisperInput.getText().toString());
        assertEquals(settings.getString(R.string.app_settings_key_present), settings.whisperStatus.getText().toString());
        assertEquals(View.VISIBLE, settings.whisperClearButton.getVisibility());
    }
}
