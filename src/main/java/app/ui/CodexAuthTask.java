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
 * Background task that runs the Codex executable as a child process. Mode 0 runs "logout" and any
 * other mode runs "login status". On every normal return it clears signInInFlight and posts a
 * SignInResultUpdater to the UI thread.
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
    public final int mode;

    public CodexAuthTask(final MainActivity mainActivity, final AlertDialog alertDialog, final TextView textView, final TextView textView2, final Button button, final Button button2, final Button button3, final Button button4, final int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.statusText = textView;
        this.detailText = textView2;
        this.checkButton = button;
        this.signInButton = button2;
        this.secondSignInButton = button3;
        this.signOutButton = button4;
    }

    @Override
    public void run() {
        // Mode 0 signs out of Codex; any other mode checks the sign-in status.
        if (this.mode == 0) {
            final MainActivity activity = this.activity;
            final ClawBridge launchHelper = activity.launchHelper;
            final File executable = (File) launchHelper.state;
            ProvisioningMonitor result;
            // This check comes before the cache directory is created or anything is started, so a
            // missing or non-executable binary only produces a message.
            if (!executable.isFile() || !executable.canExecute()) {
                result = new ProvisioningMonitor("Codex is not installed");
            }
            else {
                // The child gets a "cache" directory under filesDir through buildEnvironment. If
                // the directory can neither be found nor created, the command is not run.
                final File state = new File((File) launchHelper.filesDir, "cache");
                if (state.isDirectory() || state.mkdirs()) {
                    Process start = null;
                    ProcessOutputReader processOutputReader = null;
                    try {
                        final String[] command = new String[2];
                        command[0] = executable.getAbsolutePath();
                        command[1] = "logout";
                        final ProcessBuilder processBuilder = new ProcessBuilder(command);
                        // Merging stderr into stdout lets one reader drain all output. An
                        // undrained pipe can fill up and block the child until the timeout.
                        processBuilder.redirectErrorStream(true);
                        processBuilder.directory((File) launchHelper.homeDir);
                        launchHelper.buildEnvironment(processBuilder.environment(), state);
                        start = processBuilder.start();
                        final InputStream inputStream = start.getInputStream();
                        // The reader runs on its own thread so output keeps flowing while this
                        // thread waits.
                        processOutputReader = new ProcessOutputReader(inputStream, false);
                        processOutputReader.start();
                        // Wait up to 15 s, then ask the process to end, allow 1 s more, then kill
                        // it. Worst case is about 16 s plus the 1 s reader join.
                        if (!start.waitFor(15L, TimeUnit.SECONDS)) {
                            start.destroy();
                            if (!start.waitFor(1L, TimeUnit.SECONDS)) {
                                start.destroyForcibly();
                            }
                            // The join is bounded to 1000 ms so a reader stuck on the pipe cannot
                            // delay the result.
                            processOutputReader.join(1000L);
                            result = new ProvisioningMonitor("Codex sign-out timed out");
                        }
                        else {
                            // exitValue() is read only after waitFor returned true; on a running
                            // process it would throw.
                            final int exitValue = start.exitValue();
                            processOutputReader.join(1000L);
                            // Only exit code 0 counts as signed out.
                            if (exitValue == 0) {
                                result = new ProvisioningMonitor("Signed out of Codex");
                            }
                            else {
                                result = new ProvisioningMonitor("Could not sign out of Codex");
                            }
                        }
                    }
                    catch (InterruptedException ex) {
                        // The interrupt status is restored for the executor. The child is asked to
                        // stop but is not waited for.
                        Thread.currentThread().interrupt();
                        if (start != null) {
                            start.destroy();
                        }
                        result = new ProvisioningMonitor("Codex sign-out stopped");
                    }
                    catch (IOException ex2) {
                        result = new ProvisioningMonitor("Could not run Codex");
                    }
                    finally {
                        // The null check covers start() throwing before the reader existed.
                        if (processOutputReader != null) {
                            processOutputReader.close();
                        }
                    }
                }
                else {
                    result = new ProvisioningMonitor("Could not sign out");
                }
            }
            // The flag is released before the result is posted, so the follow-up status check
            // started from the UI can claim it.
            activity.signInInFlight.set(false);
            final AlertDialog dialog = this.dialog;
            final TextView statusText = this.statusText;
            final TextView detailText = this.detailText;
            final Button checkButton = this.checkButton;
            final Button signInButton = this.signInButton;
            final Button secondSignInButton = this.secondSignInButton;
            final Button signOutButton = this.signOutButton;
            activity.runOnUiThread(new SignInResultUpdater(activity, dialog, result, statusText, detailText, checkButton, signInButton, secondSignInButton, signOutButton));
            return;
        }
        final MainActivity activity = this.activity;
        final ClawBridge launchHelper = activity.launchHelper;
        final File executable = (File) launchHelper.state;
        ChatOutputSink result;
        // Level 3 means not installed. The updater shows it in grey and disables both sign-in
        // buttons.
        if (!executable.isFile() || !executable.canExecute()) {
            result = new ChatOutputSink(3, "Codex is not installed", "Install or repair App Builder, then check again.");
        }
        else {
            final File state2 = new File((File) launchHelper.filesDir, "cache");
            if (state2.isDirectory() || state2.mkdirs()) {
                Process start2 = null;
                ProcessOutputReader processOutputReader2 = null;
                try {
                    final String[] command2 = new String[3];
                    command2[0] = executable.getAbsolutePath();
                    command2[1] = "login";
                    command2[2] = "status";
                    final ProcessBuilder processBuilder2 = new ProcessBuilder(command2);
                    processBuilder2.redirectErrorStream(true);
                    processBuilder2.directory((File) launchHelper.homeDir);
                    launchHelper.buildEnvironment(processBuilder2.environment(), state2);
                    start2 = processBuilder2.start();
                    final InputStream inputStream = start2.getInputStream();
                    processOutputReader2 = new ProcessOutputReader(inputStream, true);
                    processOutputReader2.start();
                    if (!start2.waitFor(15L, TimeUnit.SECONDS)) {
                        start2.destroy();
                        if (!start2.waitFor(1L, TimeUnit.SECONDS)) {
                            start2.destroyForcibly();
                        }
                        processOutputReader2.join(1000L);
                        // Level 4 marks failures. The updater leaves it red, keeps sign-in enabled
                        // and disables sign-out.
                        result = new ChatOutputSink(4, "Codex sign-in check timed out", "Check the network or retry after App Builder finishes.");
                    }
                    else {
                        final int exitValue2 = start2.exitValue();
                        processOutputReader2.join(1000L);
                        // This is read after the join, so it holds whatever the reader collected
                        // within that second.
                        result = ClawBridge.checkPermission(exitValue2, processOutputReader2.text());
                    }
                }
                catch (InterruptedException ex3) {
                    Thread.currentThread().interrupt();
                    if (start2 != null) {
                        start2.destroy();
                    }
                    result = new ChatOutputSink(4, "Codex sign-in check stopped", "Open settings and check again.");
                }
                catch (IOException ex4) {
                    result = new ChatOutputSink(4, "Could not run Codex", "Install or repair App Builder, then retry.");
                }
                finally {
                    if (processOutputReader2 != null) {
                        processOutputReader2.close();
                    }
                }
            }
            else {
                result = new ChatOutputSink(4, "Could not check Codex sign-in", "The host app could not prepare its private temporary directory.");
            }
        }
        activity.signInInFlight.set(false);
        final AlertDialog dialog = this.dialog;
        final TextView statusText = this.statusText;
        final TextView detailText = this.detailText;
        final Button checkButton = this.checkButton;
        final Button signInButton = this.signInButton;
        final Button secondSignInButton = this.secondSignInButton;
        final Button signOutButton = this.signOutButton;
        activity.runOnUiThread(new SignInResultUpdater(activity, dialog, statusText, result, detailText, checkButton, signInButton, secondSignInButton, signOutButton));
    }
}
