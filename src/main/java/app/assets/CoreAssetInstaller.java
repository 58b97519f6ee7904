/*
 * Installs the bundled scripts, profile manifests and context files under home as one
 * all-or-nothing transaction, and decides whether a provisioning profile is complete.
 * installAssets stages every asset into a candidate file beside its target and skips those already
 * identical. It activates the rest by moving the old target to a backup and the candidate into
 * place, then renames the backups to a ".blackwall-previous" file, or undoes the changed assets in
 * reverse order on failure. Other helpers write the provisioning status file atomically and check
 * a profile's completion marker against SHA-256 digests of the installed lock and manifest files.
 * findInterruptedProfile combines the status file and that check.
 */
package app.assets;

import android.content.Context;

import com.dalrarix.wishware.terminal.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public abstract class CoreAssetInstaller {
    /**
     * Each entry gives the path in the APK assets, the target relative to home, and the executable
     * flag. Assets are staged and activated in this order and rolled back in reverse.
     */
    public static final CoreAsset[] coreAssets = new CoreAsset[] {
            new CoreAsset("scripts/install_flooftools_root.sh", ".blackwall-install-flooftools-root.sh", true),
            new CoreAsset("scripts/install_flooftools_verify.sh", ".blackwall-install-flooftools-verify.sh", true),
            new CoreAsset("scripts/provision_blackwall_profile.sh", ".blackwall-provision-profile.sh", true),
            new CoreAsset("scripts/manage_codex_group.sh", ".blackwall-manage-codex-group.sh", true),
            new CoreAsset("scripts/verify_app_builder.sh", ".blackwall-verify-app-builder.sh", true),
            new CoreAsset("scripts/verify_full_environment.sh", ".blackwall-verify-full-environment.sh", true),
            new CoreAsset("scripts/blackwall-app", "bin/blackwall-app", true),
            new CoreAsset("profile/toolchain.lock", ".blackwall-profile-assets/toolchain.lock", false),
            new CoreAsset("profile/package-groups/android.txt",
                    ".blackwall-profile-assets/package-groups/android.txt", false),
            new CoreAsset("profile/package-groups/app-builder.txt",
                    ".blackwall-profile-assets/package-groups/app-builder.txt", false),
            new CoreAsset("profile/package-groups/claude.txt",
                    ".blackwall-profile-assets/package-groups/claude.txt", false),
            new CoreAsset("profile/package-groups/codex.txt",
                    ".blackwall-profile-assets/package-groups/codex.txt", false),
            new CoreAsset("profile/package-groups/flooftools.txt",
                    ".blackwall-profile-assets/package-groups/flooftools.txt", false),
            new CoreAsset("profile/package-groups/full.txt",
                    ".blackwall-profile-assets/package-groups/full.txt", false),
            new CoreAsset("context/AGENTS.md", ".blackwall-profile-assets/context/AGENTS.md", false),
            new CoreAsset("context/CODEX_HOME_AGENTS.md",
                    ".blackwall-profile-assets/context/CODEX_HOME_AGENTS.md", false),
            new CoreAsset("context/android-build-guide.md",
                    ".blackwall-profile-assets/context/android-build-guide.md", false),
            new CoreAsset("profile/profile-asset-contract.properties",
                    ".blackwall-profile-assets/profile-asset-contract.properties", false)
    };
    /**
     * Only writeStatus synchronizes on this object; installAssets uses the class monitor, so the
     * two do not exclude each other.
     */
    public static final Object lock = new Object();

    /**
     * Builds the status as Properties, writes it to a temp file, fsyncs it, then renames it over
     * "status", so a reader such as loadProperties sees either the old file or the complete new
     * one.
     */
    public static void writeStatus(Context context, String profile, String state, String phase, String message)
            throws IOException {
        synchronized (lock) {
            File statusFile = new File(context.getFilesDir(), "state/provisioning/status");
            File parent = statusFile.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                throw new IOException("cannot create provisioning state directory");
            }

            Properties status = new Properties();
            status.setProperty("schema", "1");
            // Any profile other than "full", including null, is recorded as "app-builder".
            status.setProperty("profile", "full".equals(profile) ? "full" : "app-builder");
            status.setProperty("state", sanitizeMessage(state));
            status.setProperty("phase", sanitizeMessage(phase));
            // Epoch milliseconds.
            status.setProperty("updated_at", Long.toString(System.currentTimeMillis()));
            status.setProperty("message", sanitizeMessage(message));

                // The thread id and nanoTime keep the temp name distinct from other temp files in
                // the same directory.
                File temp = new File(parent, ".status.tmp." + Thread.currentThread().getId()
                        + "." + System.nanoTime());
                try (FileOutputStream output = new FileOutputStream(temp, false)) {
                    status.store(output, "Blackwall profile provisioning state");
                    // The sync comes before the rename so the renamed file already has its bytes
                    // on disk.
                    output.getFD().sync();
                }
                Files.move(temp.toPath(), statusFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Runs in three phases: stage all candidates, keep only those that differ from the installed
     * copy, then activate them and retire their backups. A failure while staging throws before any
     * target is touched. A failure while activating or retiring triggers a rollback of the changed
     * set, and the original exception is rethrown.
     */
    public static void installAssets(Context context, File root) throws IOException {
        synchronized (CoreAssetInstaller.class) {
            File home = new File(root, "home");
            if (!home.isDirectory() && !home.mkdirs()) {
                        throw new IOException("Cannot create Blackwall home");
                    }
            // Example: thread 12 at nanoTime 98765 gives "12.98765", which is used as the suffix
            // of every candidate and backup name in this run.
            String transactionId = Thread.currentThread().getId() + "." + System.nanoTime();
            CoreAsset[] assets = coreAssets;
            ArrayList<StagedAsset> staged = new ArrayList<>(assets.length);
            try {
                // Staging all assets first means a missing or unreadable asset fails while the
                // installed set is still unchanged.
                for (CoreAsset asset : assets) {
                    staged.add(stageAsset(context, home, asset, transactionId));
                }

                // Assets whose installed copy already matches are left untouched.
                ArrayList<StagedAsset> changed = new ArrayList<>();
                for (StagedAsset candidate : staged) {
                    if (!sameContent(candidate)) {
                        changed.add(candidate);
                    }
                }

                // Backups are retired only after every activation succeeds, so each one is still
                // available for rollback until the whole set is in place.
                try {
                    for (StagedAsset candidate : changed) {
                        activate(candidate, transactionId);
                    }
                    for (StagedAsset candidate : changed) {
                        deletePrevious(candidate);
                    }
                } catch (IOException | RuntimeException failed) {
                    IOException rollbackFailure = rollback(changed);
                    if (rollbackFailure != null) {
                        failed.addSuppressed(rollbackFailure);
                    }
                    throw failed;
                }
            } finally {
                // Candidates are always removed. A backup is kept while its asset still counts as
                // activated or backed up without being retired, which happens only when rollback
                // could not restore it, so the old content stays on disk.
                for (StagedAsset candidate : staged) {
                    Files.deleteIfExists(candidate.candidate.toPath());
                    if (!candidate.activated && !candidate.targetBackedUp
                            && !candidate.previousRetired) {
                        Files.deleteIfExists(candidate.backup.toPath());
                    }
                }
            }
        }
    }

    /**
     * Creates the target's parent directories, then copies the asset bytes into a hidden candidate
     * beside the target and applies the mode. Example: target
     * ".blackwall-profile-assets/toolchain.lock" gives candidate
     * ".toolchain.lock.blackwall-candidate.<id>", backup ".toolchain.lock.blackwall-backup.<id>"
     * and previous "toolchain.lock.blackwall-previous", all in that directory.
     */
    public static StagedAsset stageAsset(
            Context context,
            File home,
            CoreAsset asset,
            String transactionId) throws IOException {
        File target = new File(home, (String) asset.targetPath);
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Cannot create asset directory for " + target.getName());
        }

        File candidate = new File(parent, "." + target.getName()
                + ".blackwall-candidate." + transactionId);
        File backup = new File(parent, "." + target.getName() + ".blackwall-backup." + transactionId);
        // Clearing these names matters because activate later moves the target onto the backup
        // path without replace, which would fail if a file were already there.
        Files.deleteIfExists(candidate.toPath());
        Files.deleteIfExists(backup.toPath());
        try (InputStream input = context.getAssets().open(asset.assetPath);
             FileOutputStream output = new FileOutputStream(candidate, false)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Synced so the content is on disk before it is renamed over the target.
            output.getFD().sync();
        } catch (IOException failure) {
            // The candidate is not yet in installAssets' staged list, so its finally block would
            // not delete it; it is removed here instead.
            Files.deleteIfExists(candidate.toPath());
            throw failure;
        }
        try {
            applyMode(candidate, asset.executable);
            // The staged file must be a regular file, non-empty, and have an executable bit that
            // matches the asset; an empty bundled asset fails here.
            if (!candidate.isFile() || candidate.length() <= 0L
                    || candidate.canExecute() != asset.executable) {
                throw new IOException("Staged core asset failed validation: " + (String) asset.targetPath);
            }
        } catch (IOException failure) {
            Files.deleteIfExists(candidate.toPath());
            throw failure;
        }
        // previous carries no transaction id, so each install's retired backup replaces the one
        // kept from the run before.
        return new StagedAsset(asset, target, candidate, backup,
                new File(target.getPath() + ".blackwall-previous"));
    }

    /**
     * Runs cheap checks first: the target must be a regular file rather than a symlink, with the
     * same executable bit and length as the candidate. Only then does it compare the bytes chunk
     * by chunk. Any mismatch returns false, which only means the asset gets installed again.
     */
    public static boolean sameContent(StagedAsset asset) throws IOException {
        File target = asset.target;
        if (!Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS)
                || target.canExecute() != asset.asset.executable
                || target.length() != asset.candidate.length()) {
            return false;
        }
        try (InputStream candidateInput = new FileInputStream(asset.candidate);
             InputStream targetInput = new FileInputStream(target)) {
            byte[] candidateBuffer = new byte[32768];
            byte[] targetBuffer = new byte[32768];
            while (true) {
                int candidateCount = candidateInput.read(candidateBuffer);
                int targetCount = targetInput.read(targetBuffer);
                // A different chunk count, including one stream ending before the other, counts as
                // different content.
                if (candidateCount != targetCount) {
                    return false;
                }
                // Both streams reached the end together with every byte equal.
                if (candidateCount == -1) {
                    return true;
                }
                for (int index = 0; index < candidateCount; index++) {
                    if (candidateBuffer[index] != targetBuffer[index]) {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Anything at the target, even a symlink, is first moved to the backup, and then the candidate
     * takes its place. The flags record each step for rollback and for the finally block in
     * installAssets. If the candidate move fails, the backup is moved back and the flag is
     * cleared. If that restore also throws, targetBackedUp stays true, so rollback and the finally
     * block still keep and restore the backup.
     */
    public static void activate(StagedAsset asset, String transactionId) throws IOException {
        File target = asset.target;
        File backup = asset.backup;
        if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            // The move is done without replace; stageAsset cleared this path, so a file appearing
            // here makes the move fail instead of being overwritten.
            moveFile(target, backup, false);
            asset.targetBackedUp = true;
        }
        try {
            moveFile(asset.candidate, target, false);
            asset.activated = true;
        } catch (IOException failure) {
            if (asset.targetBackedUp) {
                moveFile(backup, target, false);
                asset.targetBackedUp = false;
            }
            throw new IOException("Cannot activate core asset " + (String) asset.asset.targetPath
                    + " in transaction " + transactionId, failure);
        }
    }

    /**
     * Assets that had no earlier target have no backup and are skipped. Otherwise the backup is
     * renamed to the previous path, replacing any file kept there from an earlier run.
     */
    public static void deletePrevious(StagedAsset asset) throws IOException {
        if (!asset.targetBackedUp) {
            return;
        }
        moveFile(asset.backup, asset.previous, true);
        asset.previousRetired = true;
    }

    /**
     * Walks the list from last to first. For each touched asset it deletes the new target, then
     * restores either the previous file or the backup. It keeps going after an error so every
     * asset gets an attempt. All errors are gathered into one IOException with suppressed causes,
     * and null is returned when every restore succeeds.
     */
    public static IOException rollback(ArrayList<StagedAsset> activated) {
        IOException failure = null;
        for (int index = activated.size() - 1; index >= 0; index--) {
            StagedAsset asset = activated.get(index);
            // This skips assets that were never touched, and assets whose failed activate already
            // restored their backup and cleared both flags.
            if (!asset.activated && !asset.targetBackedUp) {
                continue;
            }
            try {
                // For an asset that had no earlier target, deleting the new file alone brings back
                // the pre-install state.
                Files.deleteIfExists(asset.target.toPath());
                if (asset.previousRetired) {
                    moveFile(asset.previous, asset.target, false);
                    asset.previousRetired = false;
                } else if (asset.targetBackedUp) {
                    moveFile(asset.backup, asset.target, false);
                }
                // The flags are cleared only after the restore succeeds; if it throws, they stay
                // set, so the finally block in installAssets keeps the backup on disk.
                asset.activated = false;
                asset.targetBackedUp = false;
            } catch (IOException rollbackFailure) {
                if (failure == null) {
                    failure = new IOException("Core asset activation rollback failed");
                }
                failure.addSuppressed(rollbackFailure);
            }
        }
        return failure;
    }

    /**
     * First clears read, write and execute for everyone, then grants owner read and write, plus
     * owner execute when executable. The result is in effect 0600 or 0700. It throws if any setter
     * reports failure or if the resulting permissions do not match.
     */
    public static void applyMode(File file, boolean executable) throws IOException {
        boolean modeApplied = file.setReadable(false, false)
                && file.setWritable(false, false)
                && file.setExecutable(false, false)
                && file.setReadable(true, true)
                && file.setWritable(true, true);
        if (executable) {
            // The execute call is placed first in the && so it still runs when an earlier setter
            // has already failed.
            modeApplied = file.setExecutable(true, true) && modeApplied;
        }
        if (!modeApplied || !file.canRead() || !file.canWrite()
                || file.canExecute() != executable) {
            throw new IOException("Cannot apply mode to staged core asset " + file.getName());
        }
    }

    /**
     * Both modes are atomic. Without replace, an existing destination makes Files.move throw
     * FileAlreadyExistsException.
     */
    public static void moveFile(File source, File destination, boolean replace) throws IOException {
        if (replace) {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /**
     * Returns 64 lowercase hex characters, the same form normalizeDigest accepts, so the two can
     * be compared with equals.
     */
    public static String sha256Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException("SHA-256 unavailable", failure);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking with 0xff turns a negative byte such as -1 into 255, which prints as "ff".
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Reads shell-style lines and uses the first line that starts with "NAME=". The value is
     * returned only when it is wrapped in single quotes. Example: NAME='3.1' gives "3.1", while
     * NAME=3.1, a missing name, or a lone quote gives "". It never returns null.
     */
    public static String readProperty(File file, String name) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String prefix = name.concat("=");
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                String value = line.substring(prefix.length()).trim();
                if (value.length() >= 2 && value.charAt(0) == '\''
                        && value.charAt(value.length() - 1) == '\'') {
                    return value.substring(1, value.length() - 1);
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Returns an empty set when the file is absent or is not a regular file. A read error or
     * malformed escape clears the set, so callers see their defaults rather than partial data.
     */
    public static Properties loadProperties(File file) {
        Properties properties = new Properties();
        if (!file.isFile()) {
            return properties;
        }
        try (InputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException failure) {
            properties.clear();
        }
        return properties;
    }

    /**
     * Lower-cases the value and accepts only exactly 64 hex digits; anything else, including null,
     * becomes "". Callers therefore treat an empty result as "no valid digest".
     */
    public static String normalizeDigest(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return lower.matches("[0-9a-f]{64}") ? lower : "";
    }

    /**
     * Both digests must be valid. They are compatible when they are equal, or when the active
     * contract has component_version "1" and names the marker's digest as
     * compatible_legacy_profile_asset_contract_sha256. Since && binds tighter than ||, the legacy
     * path needs both of those conditions. Example: a marker recorded under digest A still passes
     * against current contract B if B declares A as its legacy digest.
     */
    public static boolean isCompatibleContract(
            Properties state,
            String activeDigest,
            String completeDigest) {
        String active = normalizeDigest(activeDigest);
        String complete = normalizeDigest(completeDigest);
        return !active.isEmpty() && !complete.isEmpty() && (active.equals(complete)
                || "1".equals(state.getProperty("component_version", ""))
                && complete.equals(normalizeDigest(
                        state.getProperty("compatible_legacy_profile_asset_contract_sha256", ""))));
    }

    /**
     * Only "app-builder" and "full" can be complete. Versions come from toolchain.lock, and the
     * contract must have schema 1 and a valid digest. The marker is read from state/provisioning,
     * for example "full-v3.1.complete", and must have schema 3, the same scope and version, a
     * compatible contract, and SHA-256 values matching the lock file and both manifests. Any I/O
     * or runtime error, including a missing hashed file, yields false.
     */
    public static boolean isProfileComplete(File root, String profile) {
        if (!"app-builder".equals(profile) && !"full".equals(profile)) {
            return false;
        }
        File provisioningState = new File(root, "state/provisioning");
        File homeAssets = new File(root, "home/.blackwall-profile-assets");
        File toolchainLock = new File(homeAssets, "toolchain.lock");
        File appBuilderManifest = new File(homeAssets, "package-groups/app-builder.txt");
        // For app-builder, the same manifest is checked under both the app_builder and the profile
        // manifest keys.
        File profileManifest = "full".equals(profile)
                ? new File(homeAssets, "package-groups/full.txt")
                : appBuilderManifest;
        File contract = new File(homeAssets, "profile-asset-contract.properties");
        try {
            String appBuilderVersion = readProperty(toolchainLock, "BLACKWALL_APP_BUILDER_PROFILE_VERSION");
            String profileVersion = "full".equals(profile)
                    ? readProperty(toolchainLock, "BLACKWALL_FULL_PROFILE_VERSION")
                    : appBuilderVersion;
            // The allowed characters exclude "/", so a version always names a file directly inside
            // state/provisioning.
            if (appBuilderVersion == null || appBuilderVersion.isEmpty()
                    || !appBuilderVersion.matches("[A-Za-z0-9._-]+")
                    || profileVersion == null || profileVersion.isEmpty()
                    || !profileVersion.matches("[A-Za-z0-9._-]+")) {
                return false;
            }
            Properties activeContract = loadProperties(contract);
            String activeContractSha = normalizeDigest(
                    activeContract.getProperty("profile_asset_contract_sha256", ""));
            if (!"1".equals(activeContract.getProperty("schema", ""))
                    || activeContractSha.isEmpty()) {
                return false;
            }
            Properties completeMarker = loadProperties(new File(provisioningState,
                    ("full".equals(profile) ? "full-v" : "app-builder-v")
                            + profileVersion + ".complete"));
            String completeContractSha = normalizeDigest(
                    completeMarker.getProperty("profile_asset_contract_sha256", ""));
            return "3".equals(completeMarker.getProperty("schema", ""))
                    && profile.equals(completeMarker.getProperty("scope", ""))
                    && profileVersion.equals(completeMarker.getProperty("profile_version", ""))
                    && isCompatibleContract(activeContract, activeContractSha, completeContractSha)
                    && sha256Hex(toolchainLock).equals(normalizeDigest(
                            completeMarker.getProperty("toolchain_lock_sha256", "")))
                    && sha256Hex(appBuilderManifest).equals(normalizeDigest(
                            completeMarker.getProperty("app_builder_manifest_sha256", "")))
                    && sha256Hex(profileManifest).equals(normalizeDigest(
                            completeMarker.getProperty("profile_manifest_sha256", "")));
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Returns the profile named in the status file when its state is "ready" but isProfileComplete
     * rejects it. It returns null for any other state, an unknown profile, a missing status file,
     * or a complete profile.
     */
    public static String findInterruptedProfile(MainActivity activity) {
        File root = activity.getFilesDir();
        File provisioningState = new File(root, "state/provisioning");
        Properties status = loadProperties(new File(provisioningState, "status"));
        if (!"ready".equals(status.getProperty("state", ""))) {
            return null;
        }

        String profile = status.getProperty("profile", "");
        return ("app-builder".equals(profile) || "full".equals(profile))
                && !isProfileComplete(root, profile) ? profile : null;
    }

    /**
     * Null becomes "". Other text goes to TextSanitizer with newline and carriage return each
     * paired with a space.
     */
    public static String sanitizeMessage(String value) {
        return value == null ? "" : TextSanitizer.sanitizeText(value, '\n', ' ', '\r', ' ');
    }

}
