/*
 * Creates, on first use, a PKCS12 signing key in a private folder under noBackupDir, then loads it
 * and returns the folder with the SHA-256 hex of the signer certificate. ensureSigner makes the
 * folder through stateDirectory, writes a random password file if there is none, and runs keytool
 * into a candidate file that is moved into place only after keytool succeeds. Both files must pass
 * isPrivateFile on every call, not just after creation. isAcknowledgement is a separate byte
 * comparison.
 */
package app.claw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * The factory key that signs the apps built in the runtime: a PKCS12 key store with its password
 * file, both private, in no_backup/project-signing. The key is made once with keytool.
 */
public final class FactorySigning {
    private static final String KEYSTORE = "factory-signing.p12";
    private static final String PASSWORD = "factory-signing.password";
    private static final String ALIAS = "factory";
    public final File noBackupDir;
    public final File keytool;

    public FactorySigning(File noBackupDir, File keytool) {
        this.noBackupDir = noBackupDir;
        this.keytool = keytool;
    }

    public static File stateDirectory(File noBackupDir, boolean create) throws IOException {
        File directory = new File(noBackupDir, "project-signing");
        if (create) {
            RuntimeDeployer.ensureRealDirectory(directory);
            RuntimeDeployer.setFileMode(directory, "0700");
        }
        return directory;
    }

    // A regular file, not a link, that only its owner may read or write.
    public static boolean isPrivateFile(File file) throws IOException {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return false;
        // The complement of owner read and write holds every other permission; retainAll keeps
        // those the file actually has. A mode of 0640 leaves GROUP_READ and fails, and so does
        // 0700, because of OWNER_EXECUTE.
        EnumSet<PosixFilePermission> shared = EnumSet.complementOf(EnumSet.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        shared.retainAll(Files.getPosixFilePermissions(file.toPath(), LinkOption.NOFOLLOW_LINKS));
        return shared.isEmpty();
    }

    public static boolean isAcknowledgement(byte[] bytes) {
        // The comparison is exact, so a missing final newline or CRLF line endings fail.
        return Arrays.equals(bytes, "schema_version=1\nwarning=alpha-key-loss-v1\nacknowledged=true\n"
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Returns the signing root and the SHA-256 of the signer certificate, making the key first
     * when there is none.
     */
    public ValuePair ensureSigner() throws IOException {
        File root = stateDirectory(noBackupDir, true);
        File keystore = new File(root, KEYSTORE);
        File password = new File(root, PASSWORD);
        if (!keystore.exists()) {
            if (!keytool.canExecute()) throw new IOException("FACTORY_KEYTOOL_UNAVAILABLE");
            // An existing password file is reused, so a key store made later uses the password
            // already on disk.
            if (!password.exists()) {
                // 24 random bytes become 48 hex characters plus a newline.
                byte[] random = new byte[24];
                new SecureRandom().nextBytes(random);
                RuntimeDeployer.writeBytesDurably(password,
                        (RuntimeDeployer.toHex(random) + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            // Made under a candidate name, so an interrupted keytool leaves no half key store.
            File candidate = new File(root, ".factory-signing.p12.candidate");
            Files.deleteIfExists(candidate.toPath());
            // -storepass:file makes keytool read the password from the file, keeping it out of the
            // argument list.
            ProcessBuilder builder = new ProcessBuilder(keytool.getAbsolutePath(), "-genkeypair", "-noprompt",
                    "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000",
                    "-dname", "CN=Wishware Factory", "-storetype", "PKCS12",
                    "-keystore", candidate.getAbsolutePath(), "-storepass:file", password.getAbsolutePath());
            builder.redirectErrorStream(true);
            Process process = builder.start();
            try (InputStream output = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The merged output is drained before waitFor, so keytool cannot stall on a full
                // pipe.
                while (output.read(buffer) >= 0) {
                }
                if (process.waitFor() != 0 || !candidate.isFile()) {
                    throw new IOException("FACTORY_KEY_CREATE_FAILED");
                }
                RuntimeDeployer.setFileMode(candidate, "0600");
                RuntimeDeployer.moveAtomically(candidate, keystore, false);
            } catch (InterruptedException error) {
                process.destroy();
                // The interrupt flag is set again so callers can still see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("FACTORY_KEY_CREATE_INTERRUPTED", error);
            } finally {
                // Runs on every path; after a successful move the candidate is already gone, and
                // deleteIfExists accepts that.
                Files.deleteIfExists(candidate.toPath());
            }
        }
        if (!isPrivateFile(keystore) || !isPrivateFile(password)) throw new IOException("FACTORY_KEY_NOT_PRIVATE");
        try (InputStream input = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // trim drops the newline written with the password.
            store.load(input, RuntimeDeployer.readSmallText(4096, password).trim().toCharArray());
            Certificate certificate = store.getCertificate(ALIAS);
            // getCertificate returns null when the store has no entry under the alias.
            if (certificate == null) throw new IOException("FACTORY_KEY_CORRUPT");
            return new ValuePair(root, RuntimeDeployer.sha256Hex(certificate.getEncoded()));
        } catch (GeneralSecurityException error) {
            // Key store and certificate errors are reported with the same code as a missing alias.
            throw new IOException("FACTORY_KEY_CORRUPT", error);
        }
    }
}
