package com.dalrarix.wishware;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.claw.ClawStateStore;
import app.onboarding.FirstRunPreparer;

import com.dalrarix.wishware.ui.HomeMagicSurfaceView;
import com.dalrarix.wishware.ui.ManaBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.StandInHttpsServer;

/**
 * The start: boots the app from its manifest, opens the launcher activity (or the screen it hands
 * over to, such as onboarding on a fresh install), prints the text the screen shows and writes a
 * screenshot to target/wishware-start.png. Its name keeps it out of the default test run. With
 * -Dwishware.onboarded=true the app's provisioner and its first-run preparation run first and
 * onboarding counts as done, so the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartWishware {
    @Test
    public void start() throws Exception {
        StandInHttpsServer server = StandInHttpsServer.start(new File(System.getProperty("stub.keystore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(),
                Files.createTempDirectory("updates").toFile());
        Application app = RuntimeEnvironment.getApplication();
        // The host's part, as in the runtime tests: the app's uid, pid and native library folder,
        // and the services that the app starts handed to them.
        ClawRuntimeTest host = new ClawRuntimeTest();
        host.setUp();
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path")).getAbsolutePath();
        try {
            // The device's shell and setsid, which the app's code runs, are the machine's here.
            for (String tool : new String[] {"sh", "setsid"}) {
                Path device = Paths.get("/system/bin", tool);
                if (Files.notExists(device, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(device.getParent());
                    Files.createSymbolicLink(device, Paths.get(tool.equals("sh") ? "/bin/sh" : "/usr/bin/setsid"));
                }
            }
            // The device runtime's package helper, which the provisioner installs the toolchain with.
            DeviceTools.place(app, "bwpkg", "codex");
            if (Boolean.getBoolean("wishware.onboarded")) {
                HomeScreenTest.finishOnboarding(app);
                // Then, as onboarding does, the app's own preparation, which starts the supervisor.
                FirstRunPreparer.prepareOnce(app);
                ClawStateStore claw = new ClawStateStore(app, 1);
                host.await("first-run preparation", () -> !FirstRunPreparer.STARTED.get()
                        || claw.getSupervision().observedRunning || !claw.getSupervision().failure.isEmpty());
            }
            Activity screen = Robolectric.buildActivity(WishwareActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> handedTo = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                screen = Robolectric.buildActivity(handedTo, next).setup().get();
            }
            // Lets the screen's background loads (runtime status, balance, apps) come in.
            for (int step = 0; step < 60; step++) {
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) host.deliver(started);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            HomeMagicSurfaceView surface = screen.findViewById(R.id.home_magic_surface);
            if (surface != null) {
                // The GL background needs a GPU, which this host lacks; the renderer's own error
                // report puts the home screen on its fallback, as on a device without GL.
                surface.magicParams.reportError("OpenGL is not available on this host");
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = screen.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + text);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File(System.getProperty("build.dir", "target"), "wishware-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            host.tearDown();
            server.stop();
        }
    }

    /** The text of each shown view in layout order; views that draw their own text give their description. */
    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ManaBarView && view.getContentDescription() != null) {
            out.append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collectText(((ViewGroup) view).getChildAt(index), out);
            }
        }
    }
}
