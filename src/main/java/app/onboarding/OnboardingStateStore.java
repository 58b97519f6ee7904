/*
 * Persists onboarding progress in a small properties file and moves it forward one page at a time.
 * read returns a fresh-start state (page NONE, not complete, first-time install) for any absent,
 * oversized, wrong-schema or malformed file. advance and complete each read the state, check page
 * order and write the result, synchronized on the instance. write serializes the state, syncs it
 * to a temporary file in the same directory, then renames that over the state file, trying an
 * atomic move first.
 */
package app.onboarding;

import app.assets.TextSanitizer;

import chat.StateParsers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Stage values stored as last_completed: 1 NONE, 2 WELCOME, 3 PREPARING,
 * 4 KEYS_INTRO, 5 CREDENTIALS.
 */
public final class OnboardingStateStore {
    private static final int SCHEMA = 1;
    private static final String STATE_RELATIVE_PATH = "state/onboarding/state.properties";
    /**
     * State files over 8192 bytes are treated as absent when read and rejected when written.
     */
    private static final int MAX_STATE_BYTES = 8 * 1024;
    public final File stateFile;

    /** Kind 1 points at the provisioning log; any other kind at the onboarding state. */
    public OnboardingStateStore(int kind, File filesDir) {
        stateFile = kind == 1
                ? new File(filesDir, "state/provisioning/provision.log")
                : new File(filesDir, STATE_RELATIVE_PATH);
    }

    public synchronized StoreState read() {
        if (!stateFile.isFile() || stateFile.length() <= 0
                || stateFile.length() > MAX_STATE_BYTES) {
            // Absent, empty or oversized files yield the fresh-start state: page 1, welcome not
            // seen, incomplete, first-time install.
            return new StoreState(1, false, false, true);
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(stateFile)) {
            props.load(in);
            if (!"1".equals(props.getProperty("schema", ""))) {
                return new StoreState(1, false, false, true);
            }
            int page = StateParsers.parseCompletedPage(
                    props.getProperty("last_completed", "NONE"));
            // Anything other than exactly "true" or "false", such as "TRUE", throws, and the catch
            // below resets to the fresh-start state.
            boolean welcome = parseStrictBoolean(props.getProperty("welcome_animation_seen", "false"));
            boolean complete = parseStrictBoolean(props.getProperty("complete", "false"));
            // When first_time_install is missing it is derived from complete, so an incomplete
            // file counts as a first-time install.
            boolean firstInstall = props.containsKey("first_time_install")
                    ? parseStrictBoolean(props.getProperty("first_time_install"))
                    : !complete;
            // A file marked complete but not at CREDENTIALS is treated as corrupt and discarded
            // entirely.
            if (complete && page != 5) {
                return new StoreState(1, false, false, true);
            }
            return new StoreState(page, welcome, complete, firstInstall);
        } catch (IOException | IllegalArgumentException ignored) {
            return new StoreState(1, false, false, true);
        }
    }

    public synchronized void advance(int completedPage, boolean provisioningReady) throws IOException {
        StoreState current = read();
        int expectedCurrent;
        int next;
        // The four accepted cases each name the single page the stored state must be on and the
        // page it moves to; any other result throws IllegalArgumentException.
        switch (TextSanitizer.decrementNonZero(completedPage)) {
            case 0:
                expectedCurrent = 1;
                next = 2;
                break;
            case 1:
                // Leaving WELCOME for PREPARING is refused until provisioning is ready, before the
                // stored state is even compared.
                if (!provisioningReady) {
                    throw new IllegalStateException("ONBOARDING_PREPARATION_NOT_READY");
                }
                expectedCurrent = 2;
                next = 3;
                break;
            case 2:
                expectedCurrent = 3;
                next = 4;
                break;
            case 3:
                expectedCurrent = 4;
                next = 5;
                break;
            default:
                throw new IllegalArgumentException("ONBOARDING_PAGE_NOT_COMPLETABLE");
        }
        // Once the stored page has reached next, compared through decrementNonZero, the call
        // returns without writing, so repeating an advance that was already applied is a no-op; it
        // is also a no-op once complete.
        if (current.complete
                || TextSanitizer.decrementNonZero(current.page) >= TextSanitizer.decrementNonZero(next)) return;
        // Otherwise the stored page must be exactly the expected one; skipping ahead, for example
        // from NONE straight to KEYS_INTRO, throws.
        if (current.page != expectedCurrent) {
            throw new IllegalStateException("ONBOARDING_PAGE_OUT_OF_ORDER");
        }
        // welcomeSeen becomes true once page 1 is completed and stays true afterwards; the
        // first-time install flag is carried over unchanged.
        write(new StoreState(next, current.welcomeSeen
                || completedPage == 1, false,
                current.firstTimeInstall));
    }

    public synchronized void complete() throws IOException {
        StoreState current = read();
        if (current.complete) return;
        // Completion is allowed from PREPARING, KEYS_INTRO or CREDENTIALS, and jumps straight to
        // CREDENTIALS.
        if (current.page != 3 && current.page != 4 && current.page != 5) {
            throw new IllegalStateException("ONBOARDING_PAGE_OUT_OF_ORDER");
        }
        // Clears first_time_install, which OnboardingGate.isOnboardingComplete also requires.
        write(new StoreState(5, true, true, false));
    }

    public void write(StoreState state) throws IOException {
        try {
            File parent = stateFile.getParentFile();
            // The parent directory must exist or be created; a state file with no parent also
            // fails.
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                throw new IOException("ONBOARDING_STATE_DIRECTORY_FAILED");
            }
            Properties props = new Properties();
            props.setProperty("schema", String.valueOf(SCHEMA));
            // Pages 1 to 5 map to stage names; any other page throws NullPointerException before
            // any file is touched.
            props.setProperty("last_completed", switch (state.page) {
                case 1 -> "NONE";
                case 2 -> "WELCOME";
                case 3 -> "PREPARING";
                case 4 -> "KEYS_INTRO";
                case 5 -> "CREDENTIALS";
                default -> throw new NullPointerException();
            });
            props.setProperty("welcome_animation_seen", Boolean.toString(state.welcomeSeen));
            props.setProperty("complete", Boolean.toString(state.complete));
            props.setProperty("first_time_install", Boolean.toString(state.firstTimeInstall));
            ByteArrayOutputStream bounded = new ByteArrayOutputStream(512);
            props.store(bounded, "Wishware onboarding state");
            if (bounded.size() > MAX_STATE_BYTES) {
                throw new IOException("ONBOARDING_STATE_TOO_LARGE");
            }
            // The temporary name includes the thread id, so writers on different threads never
            // share a temporary file.
            File temporary = new File(parent, ".state.tmp." + Thread.currentThread().getId());
            try (FileOutputStream out = new FileOutputStream(temporary, false)) {
                bounded.writeTo(out);
                // Syncing before the rename means the new contents are on disk before they replace
                // the old file.
                out.getFD().sync();
            }
            try {
                Files.move(temporary.toPath(), stateFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicUnavailable) {
                Files.move(temporary.toPath(), stateFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            // The IOException is rethrown unchanged to the caller.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Exact and case-sensitive; null, "True" and " true" all throw IllegalArgumentException.
     */
    public static boolean parseStrictBoolean(String value) {
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IllegalArgumentException("invalid boolean");
        }
        return Boolean.parseBoolean(value);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
