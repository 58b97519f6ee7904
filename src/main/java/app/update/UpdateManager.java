/*
 * Runs a self-update in the background. startCheck claims the shared running flag, saves a
 * checking state and queues CheckUpdateTask on the single worker thread; that task calls runUpdate
 * to fetch the manifest, decide whether an update is due, download and verify the APK, then queue
 * a follow-up task. stageInstall later streams the downloaded APK into a package installer session
 * and commits it with a broadcast to the status receiver. Progress and failures are saved as
 * UpdateState snapshots in a LocalStateStore over the app's files directory.
 */
package app.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.assets.SessionUserActionFlags;
import app.dispatch.LocalStateStore;
import app.dispatch.NamedThreadFactory;
import app.dispatch.WishwareHelpers;

import com.dalrarix.wishware.SettingsActionTask;
import com.dalrarix.wishware.WishwareRuntime;
import com.dalrarix.wishware.update.WishwareUpdateStatusReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UpdateManager {
    /**
     * One thread, so checks and the tasks they queue run one at a time in submission order.
     */
    public static final ExecutorService worker =
        Executors.newSingleThreadExecutor(
            new NamedThreadFactory(8)
        );
    /**
     * True while a check is claimed or running; set only by startCheck's compare-and-set, and
     * cleared when the task ends or the checking state cannot be saved.
     */
    public static final AtomicBoolean running = new AtomicBoolean();

    public static void startCheck(
        Context context,
        long now,
        boolean forced
    ) {
        // A call made while a check is pending returns without touching stored state, so duplicate
        // requests collapse into one.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        try {
            // The checking state keeps the previous manifest, title, detail, byte total and
            // installed version, but resets the installer session id to -1.
            UpdateState state = storage(context).loadState();
            // Status 2: checking.
            storage(context).saveState(new UpdateState(
                2,
                state.manifest,
                "Checking for updates",
                now,
                state.title,
                state.detail,
                state.totalBytes,
                -1,
                state.installedVersionCode
            ));
        } catch (IOException exception) {
            // Without this reset, a failed write would leave the flag set and block every later
            // check.
            running.set(false);
            return;
        }

        // From here the task owns the flag and clears it in its finally block.
        worker.execute(new CheckUpdateTask(
            context,
            now,
            forced
        ));
    }
    /**
     * Runs on the worker thread. Any IOException or RuntimeException, including a rethrown
     * stale-release error, ends in reportFailure instead of escaping the task.
     */
    public static void runUpdate(
        Context context,
        long startedAt,
        boolean forced
    ) {
        LocalStateStore storage = storage(context);

        try {
            long installed =
                WishwareHelpers.getInstalledVersionCode(context);
            WishwareRuntime runtime = new WishwareRuntime(3);
            UpdateManifest manifest = runtime.fetchManifest();

            // False means the up-to-date state has already been saved, so there is nothing left to
            // do.
            if (!needsUpdate(
                context,
                storage,
                manifest,
                installed,
                startedAt
            )) {
                return;
            }

            try {
                runtime.downloadUpdate(
                    manifest,
                    storage,
                    installed,
                    startedAt
                );
            } catch (StaleReleaseException exception) {
                // A stale release triggers one refetch. If the new manifest names the same APK URL
                // and hash, a retry would hit the same release, so the original error is rethrown.
                UpdateManifest newer = runtime.fetchManifest();

                if (newer.apkUrl.equals(manifest.apkUrl)
                        && newer.apkSha256.equals(manifest.apkSha256)) {
                    throw exception;
                }

                if (!needsUpdate(
                    context,
                    storage,
                    newer,
                    installed,
                    startedAt
                )) {
                    return;
                }

                // Only one retry is made; a second stale error goes straight to the failure
                // handler. Verification below then uses this newer manifest.
                runtime.downloadUpdate(
                    newer,
                    storage,
                    installed,
                    startedAt
                );
                manifest = newer;
            }

            WishwareHelpers.verifyUpdateApk(
                context,
                storage.pendingApkFile(),
                manifest
            );
            // Queued behind the current task on the same thread, so it starts only after this
            // check returns and its flag has been cleared.
            worker.execute(new SettingsActionTask(
                context,
                forced,
                4
            ));
        } catch (IOException | RuntimeException exception) {
            reportFailure(storage, startedAt, exception);
        }
    }
    /**
     * Throws on any copy, state-write or commit failure, and in each of those cases abandons the
     * created session first. The install result arrives later through the broadcast built by
     * statusIntent.
     */
    public static void stageInstall(
        Context context,
        LocalStateStore storage,
        UpdateState state
    ) throws IOException {
        File apk = storage.pendingApkFile();
        PackageInstaller installer = context.getPackageManager()
            .getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
        params.setAppPackageName(context.getPackageName());
        // The declared size is taken from the file on disk and is also the length passed to
        // openWrite.
        params.setSize(apk.length());
        params.setInstallReason(
            PackageManager.INSTALL_REASON_USER
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SessionUserActionFlags.applyRequireUserAction(params);
        }

        int sessionId = installer.createSession(params);
        boolean committed = false;

        try {
            try (PackageInstaller.Session session =
                     installer.openSession(sessionId)) {
                // All streams are closed before the session is committed.
                try (FileInputStream input = new FileInputStream(apk)) {
                    try (OutputStream output = session.openWrite(
                             "base.apk",
                             0,
                             apk.length()
                         )) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;

                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }

                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(output);
                    }
                }

                // Status 7: waiting for the installer.
                storage.saveState(withStatus(
                    state,
                    7,
                    "Waiting for Android package installer",
                    sessionId
                ));
                // Because the waiting state and session id are saved before the commit, the id is
                // already stored when the result broadcast arrives; if that save fails, the commit
                // is skipped and the session is abandoned.
                session.commit(statusIntent(
                    context,
                    sessionId
                ));
                committed = true;
            }
        } finally {
            if (!committed) {
                try {
                    // Any exception thrown here is swallowed, so the original failure is the one
                    // that propagates.
                    installer.abandonSession(sessionId);
                } catch (RuntimeException ignored) {
                    // Abandoning is best effort.
                }
            }
        }
    }
    /**
     * Every other field is copied unchanged; sessionId replaces the stored one, for example with
     * -1 when no session applies.
     */
    public static UpdateState withStatus(
        UpdateState state,
        int status,
        String message,
        int sessionId
    ) {
        return new UpdateState(
            status,
            state.manifest,
            message,
            state.startedAt,
            state.title,
            state.detail,
            state.totalBytes,
            sessionId,
            state.installedVersionCode
        );
    }
    /**
     * Keeps the earlier manifest and display fields, resets the session id to -1 and stores the
     * failure code as the message. The exception is logged even when the state write fails.
     */
    public static void reportFailure(
        LocalStateStore storage,
        long startedAt,
        Exception exception
    ) {
        UpdateState state = storage.loadState();

        try {
            // Status 10: failed.
            storage.saveState(new UpdateState(
                10,
                state.manifest,
                failureCode(exception),
                startedAt,
                state.title,
                state.detail,
                state.totalBytes,
                -1,
                state.installedVersionCode
            ));
        } catch (IOException stateFailure) {
            Log.w(
                "Wishware",
                "UPDATE_FAILURE_STATE_WRITE_FAILED",
                stateFailure
            );
        }

        Log.w(
            "Wishware",
            failureCode(exception),
            exception
        );
    }
    /**
     * For example, a message of UPDATE_BASELINE_UNSUPPORTED is returned as is, while a
     * NullPointerException with no message becomes UPDATE_FAILED_NULLPOINTEREXCEPTION. matches
     * needs the whole message to fit, so a message containing spaces or lowercase falls back to
     * the class name.
     */
    public static String failureCode(Exception exception) {
        String message = exception.getMessage();

        if (message != null
                && message.matches("UPDATE_[A-Z0-9_]{3,180}")) {
            return message;
        }

        return "UPDATE_FAILED_"
            + exception.getClass().getSimpleName()
                .toUpperCase(Locale.ROOT);
    }
    /**
     * Returns true only when the manifest is newer and the installed build meets its baseline. For
     * example, installed 10 with manifest version 12 and minimum 11 throws
     * UPDATE_BASELINE_UNSUPPORTED, while manifest version 10 saves the up-to-date state and
     * returns false.
     */
    public static boolean needsUpdate(
        Context context,
        LocalStateStore storage,
        UpdateManifest manifest,
        long installedVersionCode,
        long startedAt
    ) throws IOException {
        // 1: up to date, 3: installed version below the supported baseline, 2: update needed.
        int comparison;

        if (manifest.versionCode <= installedVersionCode) {
            comparison = 1;
        } else if (installedVersionCode
                < manifest.minimumSupportedVersionCode) {
            comparison = 3;
        } else {
            comparison = 2;
        }

        if (comparison == 1) {
            // Discards any previously downloaded files, saves the up-to-date state with an empty
            // title and detail, and cancels the notification with the fixed id.
            storage.clearPendingFiles();
            // Status 3: no update.
            storage.saveState(new UpdateState(
                3,
                manifest,
                "Wishware is up to date",
                startedAt,
                "",
                "",
                0,
                -1,
                installedVersionCode
            ));
            context.getSystemService(NotificationManager.class)
                .cancel(43001);
            return false;
        }

        if (comparison == 3) {
            throw new IOException("UPDATE_BASELINE_UNSUPPORTED");
        }

        return true;
    }
    public static boolean hasSession(Context context, int sessionId) {
        // Negative ids, such as the -1 stored when there is no session, are answered without
        // querying the installer.
        if (sessionId < 0) {
            return false;
        }

        try {
            for (PackageInstaller.SessionInfo session :
                    context.getPackageManager()
                        .getPackageInstaller()
                        .getMySessions()) {
                if (session.getSessionId() == sessionId) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            // Treated as no matching session.
        }

        return false;
    }
    public static IntentSender statusIntent(
        Context context,
        int sessionId
    ) {
        Intent intent = new Intent(
            context,
            WishwareUpdateStatusReceiver.class
        )
            .setAction(
                context.getPackageName() + ".SELF_UPDATE_STATUS"
            )
            .setData(new Uri.Builder()
                .scheme(context.getPackageName())
                .authority("self-update")
                .appendPath(Integer.toString(sessionId))
                .build())
            .putExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                sessionId
            );
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mutable on Android 12 and later so that the package installer can add its result
            // extras to the broadcast.
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getBroadcast(
            context,
            sessionId,
            intent,
            flags
        ).getIntentSender();
    }
    /**
     * Creates a new store on each call.
     */
    public static LocalStateStore storage(Context context) {
        return new LocalStateStore(
            context.getApplicationContext().getFilesDir()
        );
    }
}
