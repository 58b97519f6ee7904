/*
 * Runs the Codex command-line tool off the UI thread, either to sign out (mode 0) or to check the
 * sign-in status (any other mode), and hands the outcome to the UI thread. Both paths follow the
 * same steps: they check the executable, make sure the cache directory exists, start the process
 * in the home directory with stdout and stderr merged, and drain its output on a
 * ProcessOutputReader thread. They then wait up to 15 seconds and turn the exit code or failure
 * into a result object. Each path clears activity.signInInFlight, which SignOutClickListener
 * claimed, before posting a SignInResultUpdater.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import app.assets.ChatOutputSink;
import app.assets.ClawBridge;
import app.assets.ProcessOutputReader;
import app.assets.ProvisioningMonitor;

import com.dalrarix.wishware.terminal.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * A single run per instance; the views and buttons are passed through untouched to
 * SignInResultUpdater, which is the only place they are changed after the task finishes.
 */
public final class CodexAuthTask implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView statusText;
    public final TextView detailText;
    public final Button checkButton;
    public final Button signInButton;
    public final Button secondSignInButton;
    public final Button signOutButton;
    /**
     * Zero selects the sign-out path; every other value runs the status check.
     */
    public final int mode;

    public CodexAuthTask(final MainActivity activity, final AlertDialog dialog, final TextView statusText, final TextView detailText, final Button checkButton, final Button signInButton, final Button secondSignInButton, final Button signOutButton, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.statusText = statusText;
        this.detailText = detailText;
        this.checkButton = checkButton;
        this.signInButton = signInButton;
        this.secondSignInButton = secondSignInButton;
        this.signOutButton = signOutButton;
    }

    @Override
    public void run() {
        // Mode 0 signs out of Codex; any other mode checks the sign-in status.
        if (this.mode == 0) {
            final MainActivity activity = this.activity;
            final ClawBridge launchHelper = activity.launchHelper;
            // The executable path is stored in launchHelper.state; a missing file or one without
            // execute permission skips the process entirely.
            final File executable = (File) launchHelper.state;
            ProvisioningMonitor result;
            if (!executable.isFile() || !executable.canExecute()) {
                result = new ProvisioningMonitor("Codex is not installed");
            }
            else {
                final File cacheDir = new File((File) launchHelper.filesDir, "cache");
                // The cache directory must exist before buildEnvironment points the child process
                // at it; if it is neither present nor creatable, no process is started.
                if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
                    Process process = null;
                    ProcessOutputReader processOutputReader = null;
                    try {
                        final String[] command = new String[2];
                        command[0] = executable.getAbsolutePath();
                        command[1] = "logout";
                        final ProcessBuilder processBuilder = new ProcessBuilder(command);
                        // Merging stderr into stdout means one reader drains everything, so the
                        // child cannot stall on a full, unread error pipe.
                        processBuilder.redirectErrorStream(true);
                        processBuilder.directory((File) launchHelper.homeDir);
                        // The child gets the environment built from launchHelper, with cacheDir as
                        // the temporary location, rather than the app's own environment as is.
                        launchHelper.buildEnvironment(processBuilder.environment(), cacheDir);
                        process = processBuilder.start();
                        final InputStream inputStream = process.getInputStream();
                        processOutputReader = new ProcessOutputReader(inputStream, false);
                        processOutputReader.start();
                        // Timeout sequence: wait 15 s, then destroy and allow 1 s more, then
                        // force-kill, so the worst case is about 16 s plus the reader join.
                        if (!process.waitFor(15L, TimeUnit.SECONDS)) {
                            process.destroy();
                            if (!process.waitFor(1L, TimeUnit.SECONDS)) {
                                process.destroyForcibly();
                            }
                            // The reader gets at most one more second to reach end of stream after
                            // the process is gone; the result does not depend on its text here.
                            processOutputReader.join(1000L);
                            result = new ProvisioningMonitor("Codex sign-out timed out");
                        }
                        else {
                            final int exitValue = process.exitValue();
                            processOutputReader.join(1000L);
                            if (exitValue == 0) {
                                result = new ProvisioningMonitor("Signed out of Codex");
                            }
                            else {
                                result = new ProvisioningMonitor("Could not sign out of Codex");
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        // Restores the interrupt flag so the executor thread still sees the
                        // interruption after this catch.
                        Thread.currentThread().interrupt();
                        if (process != null) {
                            process.destroy();
                        }
                        result = new ProvisioningMonitor("Codex sign-out stopped");
                    }
                    catch (IOException ex) {
                        result = new ProvisioningMonitor("Could not run Codex");
                    }
                    finally {
                        // The reader is closed on every path, including timeouts and exceptions,
                        // once it has been created.
                        if (processOutputReader != null) {
                            processOutputReader.close();
                        }
                    }
                }
                else {
                    result = new ProvisioningMonitor("Could not sign out");
                }
            }
            // Every branch above assigns result, so the flag is always released before the UI
            // update is posted, letting the next tap start a new operation.
            activity.signInInFlight.set(false);
            // This constructor takes a ProvisioningMonitor, which makes the updater show the
            // message and start a new status check.
            activity.runOnUiThread(new SignInResultUpdater(activity, dialog, result, statusText, detailText, checkButton, signInButton, secondSignInButton, signOutButton));
            return;
        }
        final MainActivity activity = this.activity;
        final ClawBridge launchHelper = activity.launchHelper;
        final File executable = (File) launchHelper.state;
        ChatOutputSink result;
        if (!executable.isFile() || !executable.canExecute()) {
            // Level 3 is rendered grey by SignInResultUpdater and disables both sign-in buttons,
            // since there is nothing to sign in with.
            result = new ChatOutputSink(3, "Codex is not installed", "Install or repair App Builder, then check again.");
        }
        else {
            final File cacheDir = new File((File) launchHelper.filesDir, "cache");
            if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
                Process process = null;
                ProcessOutputReader processOutputReader = null;
                try {
                    final String[] command = new String[3];
                    command[0] = executable.getAbsolutePath();
                    command[1] = "login";
                    command[2] = "status";
                    final ProcessBuilder processBuilder = new ProcessBuilder(command);
                    processBuilder.redirectErrorStream(true);
                    processBuilder.directory((File) launchHelper.homeDir);
                    launchHelper.buildEnvironment(processBuilder.environment(), cacheDir);
                    process = processBuilder.start();
                    final InputStream inputStream = process.getInputStream();
                    // Unlike the sign-out path, this reader's collected text is read afterwards
                    // through text().
                    processOutputReader = new ProcessOutputReader(inputStream, true);
                    processOutputReader.start();
                    if (!process.waitFor(15L, TimeUnit.SECONDS)) {
                        process.destroy();
                        if (!process.waitFor(1L, TimeUnit.SECONDS)) {
                            process.destroyForcibly();
                        }
                        processOutputReader.join(1000L);
                        // Level 4 falls through to the red default colour in SignInResultUpdater,
                        // with sign-in left enabled and sign-out disabled.
                        result = new ChatOutputSink(4, "Codex sign-in check timed out", "Check the network or retry after App Builder finishes.");
                    }
                    else {
                        final int exitValue = process.exitValue();
                        processOutputReader.join(1000L);
                        // ClawBridge.checkPermission turns the exit code and captured output into
                        // the level, label and detail shown to the user.
                        result = ClawBridge.checkPermission(exitValue, processOutputReader.text());
                    }
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    if (process != null) {
                        process.destroy();
                    }
                    result = new ChatOutputSink(4, "Codex sign-in check stopped", "Open settings and check again.");
                }
                catch (IOException ex) {
                    result = new ChatOutputSink(4, "Could not run Codex", "Install or repair App Builder, then retry.");
                }
                finally {
                    if (processOutputReader != null) {
                        processOutputReader.close();
                    }
                }
            }
            else {
                result = new ChatOutputSink(4, "Could not check Codex sign-in", "The host app could not prepare its private temporary directory.");
            }
        }
        activity.signInInFlight.set(false);
        // Passing a ChatOutputSink selects the updater's display mode, which colours the status
        // and sets the buttons from its level.
        activity.runOnUiThread(new SignInResultUpdater(activity, dialog, statusText, result, detailText, checkButton, signInButton, secondSignInButton, signOutButton));
    }
}
