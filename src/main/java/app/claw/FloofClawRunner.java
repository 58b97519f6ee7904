/*
 * Runs the bundled fclaw executable as a child process and returns its exit code and merged
 * output, with at most one such child at a time across all instances. run builds the command and
 * environment from the app's files and cache directories, reserves the single slot through
 * waitForSlot, and starts the process. It then drains the output on a separate thread, feeds stdin
 * and waits with a timeout. The static fields guarded by LOCK record the reservation and the
 * running process, so stopProcess and waiting callers can see them. After reserving, run releases
 * them on every exit path.
 */
package app.claw;

import android.content.Context;

import app.dispatch.JsonParser;
import com.dalrarix.wishware.DispatchRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FloofClawRunner {
    // Guards activeProcess, activeOwner and reserved; a slot stays reserved while a process is being started.
    public static final Object LOCK = new Object();
    /**
     * Owner and process are set together right after a successful start and cleared together in
     * run's finally block. stopProcess compares activeOwner with this, so one runner cannot kill
     * another runner's process.
     */
    public static FloofClawRunner activeOwner;
    public static Process activeProcess;
    /**
     * True from waitForSlot's return until the process has started or failed to start, so a second
     * caller cannot slip in between the slot check and builder.start().
     */
    public static boolean reserved;

    /**
     * When true, run deploys the runtime before every launch, and isAppSnapshot returns false.
     */
    public final boolean prepareOnRun;
    /**
     * Holds an application Context, a read-only copy of a path list, or an attribute map,
     * depending on the constructor. run casts it to Context and isAppSnapshot casts it to
     * LinkedHashMap, so each method needs an instance built with the matching constructor.
     */
    public final Object snapshot;

    public FloofClawRunner(Context context, boolean prepareOnRun) {
        // Keeping the application context avoids pinning a shorter-lived context such as an
        // Activity.
        this.snapshot = context.getApplicationContext();
        this.prepareOnRun = prepareOnRun;
    }

    public FloofClawRunner(List<String> paths, boolean writeBack) {
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // through.
        this.snapshot = Collections.unmodifiableList(new ArrayList<String>(paths));
        this.prepareOnRun = writeBack;
    }

    public FloofClawRunner(LinkedHashMap<String, String> attributes, boolean writeBack, boolean prepareOnRun) {
        this.snapshot = attributes;
        this.prepareOnRun = prepareOnRun;
    }

    /**
     * True only when prepareOnRun is false and the map has snapshot_version "1", kind "app" and a
     * non-empty project_id. A missing key yields null, which fails the equals checks.
     */
    public boolean isAppSnapshot() {
        LinkedHashMap<?, ?> attributes = (LinkedHashMap<?, ?>) snapshot;
        if (!prepareOnRun
                && "1".equals(attributes.get("snapshot_version"))
                && "app".equals(attributes.get("kind"))) {
            String projectId = (String) attributes.get("project_id");
            return projectId != null && !projectId.isEmpty();
        }
        return false;
    }

    public void stopProcess() {
        Process process;
        synchronized (LOCK) {
            // Reads the process under the lock but destroys it outside the lock, so threads
            // waiting on LOCK are not held up during the 750 ms grace period.
            process = activeOwner == this ? activeProcess : null;
        }
        if (process != null) {
            // Asks for normal termination first, and escalates to destroyForcibly only if the
            // child is still alive after 750 ms.
            process.destroy();
            try {
                if (!process.waitFor(750, TimeUnit.MILLISECONDS)) process.destroyForcibly();
            } catch (InterruptedException interruption) {
                // Restores the interrupt flag for the caller and kills the child at once instead
                // of waiting any further.
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
    }

    public JsonParser run(List<String> invocation, String stdin, long timeoutSeconds, int maxOutputBytes)
            throws IOException {
        // Deployment happens before the slot is reserved, so a slow deploy does not hold the slot
        // against other runners.
        if (prepareOnRun) RuntimeDeployer.deployRuntime((Context) snapshot);

        File workspace = RuntimeDeployer.fclawHome((Context) snapshot);
        File executable = RuntimeDeployer.fclawBinary((Context) snapshot);
        List<String> command = new ArrayList<>();
        command.add(executable.getAbsolutePath());
        command.addAll(invocation);

        // Merging stderr into stdout lets one reader thread drain everything. An undrained pipe
        // could fill up and stall the child until the timeout.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workspace)
                .redirectErrorStream(true);

        Map<String, String> environment = builder.environment();
        File home = new File(((Context) snapshot).getFilesDir(), "home");
        File usr = new File(((Context) snapshot).getFilesDir(), "runtime/current/usr");
        environment.put("HOME", home.getAbsolutePath());
        environment.put("BLACKWALL_FILES_DIR", ((Context) snapshot).getFilesDir().getAbsolutePath());
        environment.put("FCLAW_HOME", workspace.getAbsolutePath());
        environment.put("FCLAW_LLM_MAX_RETRIES", "0");
        // Without a stored Alvilia secret, every model call gets a fixed sign-in reply.
        final boolean signedIn;
        synchronized (RuntimeDeployer.class) {
            signedIn = RuntimeDeployer.hasAlviliaSecret(workspace);
        }
        if (!signedIn) {
            environment.put(
                    "LLM_MOCK_RESPONSE",
                    "{\"calls\":[{\"name\":\"message\",\"args\":{\"message\":\"I’m Nix. Sign in to Alvilia before asking me to build an app.\"}}]}");
        }
        environment.put("TMPDIR", ((Context) snapshot).getCacheDir().getAbsolutePath());
        // Lookup order is home/bin, then the runtime's usr/bin, then /system/bin, so
        // user-installed tools shadow runtime ones, which in turn shadow system ones.
        environment.put(
                "PATH",
                new File(home, "bin").getAbsolutePath()
                        + ':' + new File(usr, "bin").getAbsolutePath()
                        + ":/system/bin");
        File certificates = new File(usr, "etc/tls/cert.pem");
        // Set only when the bundle exists; otherwise the child keeps its default certificate
        // lookup.
        if (certificates.isFile()) environment.put("SSL_CERT_FILE", certificates.getAbsolutePath());

        // Blocks for up to 35 s for the single slot and leaves reserved set, so every path below
        // must clear it.
        waitForSlot();

        final Process process;
        try {
            process = builder.start();
        } catch (IOException failure) {
            // A failed start never sets activeProcess, so the reservation is dropped here and
            // waiters are woken.
            synchronized (LOCK) {
                reserved = false;
                LOCK.notifyAll();
            }
            throw failure;
        }

        // Publishing owner and process and clearing reserved in one locked step keeps the slot
        // occupied without a gap.
        synchronized (LOCK) {
            activeProcess = process;
            activeOwner = this;
            reserved = false;
            LOCK.notifyAll();
        }
        try {
            // One-element arrays let the reader thread hand back its bytes and any IOException.
            // They are read only after join and the isAlive check show the thread has ended.
            byte[][] outputHolder = new byte[1][];
            IOException[] outputFailure = new IOException[1];
            Thread outputReader = new Thread(
                    new DispatchRunnable(outputHolder, process, maxOutputBytes, outputFailure),
                    "wishware-fclaw-output");
            outputReader.start();

            // The try-with-resources closes stdin even when stdin is null, so the child sees end
            // of input instead of waiting for more.
            try (OutputStream input = process.getOutputStream()) {
                if (stdin != null) {
                    input.write(stdin.getBytes(StandardCharsets.UTF_8));
                    input.write('\n');
                    input.flush();
                }
            } catch (IOException failure) {
                stopProcess();
                throw failure;
            }
            final boolean completed;
            try {
                // Returns false if the child is still running after timeoutSeconds. In that case
                // the child is stopped and FLOOFCLAW_COMMAND_TIMEOUT is thrown.
                completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException interruption) {
                Thread.currentThread().interrupt();
                stopProcess();
                throw new IOException("FLOOFCLAW_COMMAND_INTERRUPTED", interruption);
            }
            if (!completed) {
                stopProcess();
                throw new IOException("FLOOFCLAW_COMMAND_TIMEOUT");
            }
            try {
                // After the child exits, the reader gets at most 2 s to finish. A reader that is
                // still alive means output may be cut short.
                outputReader.join(2000);
            } catch (InterruptedException interruption) {
                Thread.currentThread().interrupt();
                stopProcess();
                throw new IOException("FLOOFCLAW_OUTPUT_INTERRUPTED", interruption);
            }
            if (outputReader.isAlive()) {
                stopProcess();
                throw new IOException("FLOOFCLAW_OUTPUT_INCOMPLETE");
            }
            // A reader failure takes precedence over the exit status, and a null holder is treated
            // as empty output.
            if (outputFailure[0] != null) throw outputFailure[0];
            byte[] standardOutput = outputHolder[0] == null ? new byte[0] : outputHolder[0];
            return new JsonParser(process.exitValue(), new String(standardOutput, StandardCharsets.UTF_8));
        } finally {
            synchronized (LOCK) {
                // Cleared only if the slot still holds this process, so a later runner's entry is
                // never wiped.
                if (activeProcess == process) {
                    activeProcess = null;
                    activeOwner = null;
                    LOCK.notifyAll();
                }
            }
        }
    }

    /**
     * Reads the stream to its end in 16 KiB chunks and closes it, throwing once the total would
     * exceed maxOutputBytes. With a limit of 20000, a first read of 16384 bytes is kept, and a
     * second read of 16384 brings the total to 32768, which throws. Output of exactly the limit is
     * accepted. A limit of 0 accepts only an empty stream.
     */
    public static byte[] readLimited(InputStream input, int maxOutputBytes) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024];
            while (true) {
                int read = source.read(chunk);
                if (read < 0) return output.toByteArray();
                // A zero-byte read is skipped without counting against the limit.
                if (read == 0) continue;
                if (output.size() + read > maxOutputBytes) {
                    throw new IOException("FLOOFCLAW_OUTPUT_TOO_LARGE");
                }
                output.write(chunk, 0, read);
            }
        }
    }

    public static void waitForSlot() throws IOException {
        // The deadline is measured with nanoTime, so changes to the wall clock do not affect it.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(35_000);
        synchronized (LOCK) {
            // The loop re-checks after every wakeup, which covers notifyAll from unrelated
            // releases and spurious wakeups.
            while (reserved || activeProcess != null) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new IOException("FLOOFCLAW_COMMAND_ALREADY_ACTIVE");
                }
                // At least 1 ms, because wait(0) would wait with no limit. For example, 400000 ns
                // remaining converts to 0 ms and becomes 1.
                long milliseconds = Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
                try {
                    LOCK.wait(milliseconds);
                } catch (InterruptedException interruption) {
                    Thread.currentThread().interrupt();
                    throw new IOException("FLOOFCLAW_COMMAND_WAIT_INTERRUPTED", interruption);
                }
            }
            reserved = true;
        }
    }

}
