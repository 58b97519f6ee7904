package app.dispatch;

import android.content.Context;

import app.claw.RuntimeDeployer;
import app.onboarding.FirstRunPreparer;

import com.dalrarix.wishware.ChatVoiceDialog;
import com.dalrarix.wishware.ClawSupervisorService;
import com.dalrarix.wishware.OnboardingActivity;
import com.dalrarix.wishware.WishwareAppsActivity;
import com.dalrarix.wishware.ui.GlisteningTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one task on target, chosen by mode. Each mode casts target to the type its callers pass.
 */
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int mode;

    public TaskRunnable(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The local chat stream's connection, on LocalWsClient's executor.
                ((ChatStream) target).run();
                return;
            case 1:
                // The gateway no longer knows the stored delivery cursor: the next connect starts
                // without one.
                ((ChatVoiceDialog) target).activity.getSharedPreferences("wishware_chat", Context.MODE_PRIVATE).edit()
                        .remove("delivery_cursor").apply();
                return;
            case 2: {
                // One second after Retry: the button works again and the checklist redraws in full.
                OnboardingActivity activity = (OnboardingActivity) target;
                if (activity.destroyed) return;
                activity.retryButton.setEnabled(true);
                activity.progress = activity.gate.readStatus();
                activity.lastProgressKey = "";
                activity.renderProgress(activity.progress);
                return;
            }
            case 4: {
                // First-run preparation on its own thread: deploys the runtime and provisions App
                // Builder, then lets the supervisor seed its first-launch state. A failure is
                // written to the provisioning status, which the onboarding checklist shows.
                Context context = (Context) target;
                try {
                    RuntimeDeployer.prepareAppBuilder(context);
                    ClawSupervisorService.launch(context, true);
                } catch (Exception failure) {
                    FirstRunPreparer.reportFailure(context, failure);
                    FirstRunPreparer.STARTED.set(false);
                }
                return;
            }
            case 3: {
                // Loads the built apps off the UI thread; a failed load shows as an empty list.
                WishwareAppsActivity activity = (WishwareAppsActivity) target;
                List apps;
                try {
                    apps = RuntimeDeployer.readAffairs(activity);
                } catch (IOException ignored) {
                    apps = new ArrayList<>();
                }
                activity.runOnUiThread(new ActionRunnable(activity, apps, 12));
                return;
            }
            case 5: {
                // The claw tools' loopback server: one request per connection until close() sets
                // closed and closes the socket, which makes accept throw and ends the loop.
                app.claw.LoopbackServer server = (app.claw.LoopbackServer) target;
                while (!server.closed) {
                    java.net.Socket client;
                    try {
                        client = server.serverSocket.accept();
                    } catch (IOException failure) {
                        return;
                    }
                    try {
                        server.handleRequest(client);
                    } catch (IOException ignored) {
                        // A failed request only loses its own connection.
                    } finally {
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return;
            }
            case 6:
                // Raw text typed in the terminal, on its native executor.
                com.dalrarix.wishware.terminal.MainActivity.sendText((String) target);
                return;
            case 7:
                com.dalrarix.wishware.terminal.MainActivity.surfaceCreated((android.view.Surface) target);
                return;
            case 8:
                app.ui.ScrollSurfaceView.stepFling((app.ui.ScrollSurfaceView) target);
                return;
            case 9:
                ((GlisteningTextView) target).updateGlisten();
                return;
            default:
                throw new IllegalStateException("Unknown task mode " + mode);
        }
    }
}
