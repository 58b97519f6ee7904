/*
 * Runnable with two unrelated jobs, selected by which constructor was used. Mode 0 renders a
 * RemoteStatus into a status label and a multi-line details label, and toggles the start and stop
 * buttons so that exactly one is enabled. Mode 1 records a launch through
 * AppInstallCallback.reportLaunched, posts a TerminalAction 7 banner if that throws IOException,
 * and always clears the activity's launchInFlight flag afterwards. Fields are stored loosely typed
 * and cast back in run according to mode.
 */
package app.ui;

import android.content.ComponentName;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.dalrarix.wishware.terminal.MainActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DisplayUpdateTask implements Runnable {
    /**
     * Holds a TextView in mode 0 and the MainActivity in mode 1; both implement KeyEvent.Callback,
     * which is why that type can hold either.
     */
    public final KeyEvent.Callback target;
    public final Object payload;
    public final Object secondary;
    public final Object extra;
    public final Object label;
    public final int mode;

    public DisplayUpdateTask(TextView statusLabel, RemoteStatus result, TextView addressLabel, Button startButton, Button stopButton) {
        this.mode = 0;
        this.target = statusLabel;
        this.payload = result;
        this.secondary = addressLabel;
        this.extra = startButton;
        this.label = stopButton;
    }

    /**
     * In mode 1 the packageName argument is read back as the job id, and label becomes the text
     * shown if recording the launch fails.
     */
    public DisplayUpdateTask(MainActivity activity, AppInstallCallback installReceiver, String packageName, ComponentName componentName, String label) {
        this.mode = 1;
        this.target = activity;
        this.secondary = installReceiver;
        this.payload = packageName;
        this.extra = componentName;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final TextView statusLabel = (TextView) this.target;
                final RemoteStatus result = (RemoteStatus) this.payload;
                final TextView addressLabel = (TextView) this.secondary;
                final Button startButton = (Button) this.extra;
                final Button stopButton = (Button) this.label;

                boolean running = result.enabled;
                String address = result.address;
                String hostname = result.hostName;

                statusLabel.setText(result.statusText());
                // Empty address or hostname strings are replaced with fallback text; for example,
                // an empty address prints the not-found text on the Host line.
                addressLabel.setText(
                "Host: " + (address.isEmpty() ? "Tailscale not found" : address)
                        + "\nPort: " + result.port
                        + "\nUser: " + result.token
                        + "\nKeys: " + result.maxClients
                        + "\nCommand: " + (hostname.isEmpty() ? "not available" : hostname)
                );

                // With running true, start is disabled and stop enabled; with running false, the
                // reverse.
                startButton.setEnabled(!running);
                stopButton.setEnabled(running);
                return;
            default:
                final MainActivity activity = (MainActivity) this.target;
                final AppInstallCallback installReceiver =
                        (AppInstallCallback) this.secondary;
                final String jobId = (String) this.payload;
                final ComponentName component = (ComponentName) this.extra;
                final String launchError = (String) this.label;

                final AtomicBoolean inFlight = activity.launchInFlight;
                try {
                    installReceiver.reportLaunched(jobId, component);
                } catch (final IOException failure) {
                    final TerminalAction launchFailure =
                            new TerminalAction(activity, launchError, 7);
                    activity.runOnUiThread(launchFailure);
                } finally {
                    // Resetting in finally clears launchInFlight whether reportLaunched succeeded
                    // or threw.
                    inFlight.set(false);
                }
        }
    }
}
