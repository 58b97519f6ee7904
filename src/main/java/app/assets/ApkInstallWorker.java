/*
 * Moves a stored APK install job through Android's PackageInstaller. It checks the staged payload
 * against the request's SHA-256, parses the archive and records whether install permission is
 * missing and what version was installed before. It then writes the APK into a session and commits
 * it with a broadcast callback. resumePendingInstall is the entry point: it asks ApkInstallStore
 * for the next job and dispatches on the job's stored state string to staging, restaging, commit
 * recovery or launch. Every transition is persisted through ApkInstallStore.updateState or
 * updateStateIfMatch, and outcomes reach the caller through InstallStatusListener. Instances built
 * by the other constructors instead carry a validated message envelope, a provisioning command for
 * BlackwallPaths, or an EGL display, context and surface that releaseEgl tears down.
 */
package app.assets;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;

import app.dispatch.LocalProtocol;
import app.dispatch.Validation;

import com.dalrarix.wishware.ClawSupervisorService;
import com.dalrarix.wishware.InstallerStatusReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Each constructor fills the three Object fields with different types, and every method casts them
 * back. A method only works on an instance built by the matching constructor: releaseEgl needs the
 * EGL one, prepareProvisioning the ClawBridge one, and the install methods need an
 * ApkInstallStore in store.
 */
public final class ApkInstallWorker {

    /**
     * Holds the application Context for install and provisioning instances, the message id for
     * envelope instances, and the EGLDisplay for EGL instances.
     */
    public final Object context;
    /**
     * Holds an ApkInstallStore, an AppOpsManager, the "chat_main" literal, a ClawBridge or an
     * EGLContext, depending on the constructor.
     */
    public final Object store;
    /**
     * Not final because the mode-4 constructor path never assigns it, so it stays null there;
     * other paths store a receiver class, a nested worker, the message body, BlackwallPaths or an
     * EGLSurface.
     */
    public Object receiver;

    /**
     * Mode 4 pairs the application context with the AppOpsManager service. Any other mode builds
     * an inner install worker targeting InstallerStatusReceiver and reuses that worker's
     * ApkInstallStore, so the install methods that read store work on this instance too.
     */
    public ApkInstallWorker(ClawSupervisorService service, int mode) {
        switch (mode) {
            case 4: {
                Context applicationContext = service.getApplicationContext();
                context = applicationContext;
                store = (AppOpsManager) applicationContext.getSystemService(Context.APP_OPS_SERVICE);
                return;
            }
            default: {
                Context applicationContext = service.getApplicationContext();
                context = applicationContext;
                // The nested worker gets its own ApkInstallStore built from the application
                // context; this instance shares that same store object rather than creating a
                // second one.
                ApkInstallWorker installWorker = new ApkInstallWorker(applicationContext,
                        InstallerStatusReceiver.class);
                receiver = installWorker;
                store = (ApkInstallStore) installWorker.store;
                return;
            }
        }
    }

    /**
     * Install-capable instance: createCommitCallback later uses the receiver class as the explicit
     * broadcast target for session status.
     */
    public ApkInstallWorker(Context context, Class<?> receiver) {
        this.context = context.getApplicationContext();
        this.store = new ApkInstallStore(context);
        this.receiver = receiver;
    }

    /**
     * Each check runs before its field is set, so any validation failure throws out of the
     * constructor and no instance exists. The body limit is 3000 characters, reported as
     * USER_BODY_TOO_LARGE, and LocalProtocol checks the whole envelope last.
     */
    public ApkInstallWorker(String messageId, String body) {
        Validation.requireIdentifier(messageId, "message_id");
        this.context = messageId;
        Validation.requireMaxLength(160, "chat_main", "CHAT_CONTEXT_TOO_LARGE");
        this.store = "chat_main";
        Validation.requireMaxLength(3000, body, "USER_BODY_TOO_LARGE");
        this.receiver = body;
        LocalProtocol.validateEnvelope(messageId, "chat_main", body);
    }

    /**
     * Paths for provisioning are derived from config.filesDir, so it must name the same directory
     * as the context's files dir when compared as absolute paths; any other directory throws
     * IllegalArgumentException before BlackwallPaths is built.
     */
    public ApkInstallWorker(Context context, ClawBridge config) {
        Objects.requireNonNull(context);
        this.context = context.getApplicationContext();
        this.store = config;
        File absoluteFile = ((Context) this.context).getFilesDir().getAbsoluteFile();
        File filesDirectory = (File) config.filesDir;
        if (!absoluteFile.equals(filesDirectory.getAbsoluteFile())) {
            throw new IllegalArgumentException("filesDirectory must match Context.getFilesDir()");
        }
        this.receiver = new BlackwallPaths(filesDirectory);
    }

    /**
     * Stores the three EGL handles unchanged; releaseEgl destroys the surface and context and
     * terminates the display.
     */
    public ApkInstallWorker(EGLDisplay display, EGLContext eglContext, EGLSurface surface) {
        this.context = display;
        this.store = eglContext;
        this.receiver = surface;
    }

    /**
     * For a package "com.example.app" this yields "com.example.app.APK_INSTALL_STATUS", the action
     * stamped on every commit callback intent.
     */
    public static String getStatusAction(Context context) {
        return context.getPackageName() + ".APK_INSTALL_STATUS";
    }

    /**
     * The two flags choose which jobs the store may return and which state branches may run. When
     * both are false, no lookup happens and the method returns at once. Any IOException or
     * RuntimeException, including one from findNextJob, ends in listener.notifyFailed.
     */
    public void resumePendingInstall(InstallStatusListener listener, boolean includeActive, boolean includeForeground) {
        ApkInstallStore installStore = (ApkInstallStore) store;
        InstallJob job = null;
        Exception failure;
        try {
            if (includeActive && includeForeground) {
                job = installStore.findNextJob(true, true);
            } else if (includeActive) {
                job = installStore.findNextJob(true, false);
            } else if (includeForeground) {
                job = installStore.findNextJob(false, true);
            }
            // No pending job is a normal outcome, not a failure.
            if (job == null) {
                return;
            }
            String state = job.getState();
            // "permission_required" goes back through stageApk, which re-checks the permission and
            // either stays put or creates a session.
            if (includeActive && ("queued".equals(state) || "permission_required".equals(state))) {
                stageApk(job, listener);
                return;
            }
            // A job still in "staging" was interrupted mid-copy; its old session is abandoned and
            // the job requeued rather than resumed.
            if (includeActive && "staging".equals(state)) {
                retryStaging(job);
                return;
            }
            if (includeActive && ("committing".equals(state) || "committed".equals(state)
                    || "installing".equals(state) || "installer_open".equals(state))) {
                recoverCommittingSession(job, listener);
                return;
            }
            // Only foreground passes may launch, because launching hands an activity intent to the
            // listener.
            if (includeForeground && ("installed".equals(state) || "launching".equals(state))) {
                launchInstalledApp(job, listener);
            }
            return;
        } catch (IOException | RuntimeException error) {
            failure = error;
        }
        // Job is null here when findNextJob itself threw, so there is no stored state to mark.
        if (job != null) {
            String state = job.getState();
            // These states mean a session was committed or the installer may still deliver a
            // result, so they are left as they are. Only earlier states such as "queued",
            // "permission_required" or "staging" are overwritten with "failed".
            if (!"installer_open".equals(state) && !"committing".equals(state)
                    && !"committed".equals(state) && !"installing".equals(state)
                    && !"installed".equals(state)
                    && !"launching".equals(state) && !"launched".equals(state)) {
                try {
                    ApkInstallStore.updateState(job, "failed", "APK install processing failed: "
                            + describeFailure(failure), null);
                } catch (IOException ignored) {
                    // Keep invoking the caller's terminal reporting path.
                }
            }
        }
        // Reached on every caught error, even when the failed state could not be written.
        listener.notifyFailed("APK install failed: " + describeFailure(failure));
    }

    /**
     * Expects job.payload to be the staged APK file and job.requestProperties to carry "sha256".
     * State goes to "staging" before a session exists and to "committing" before commit, so
     * recovery can tell how far a crashed pass got. Failures before commit mark the job failed,
     * abandon the session and rethrow.
     */
    public void stageApk(InstallJob job, InstallStatusListener listener) throws IOException {
        boolean checksumMatches;
        // The payload hash is computed while holding ApkInstallStore.LOCK, the lock object the
        // store class exposes.
        synchronized (ApkInstallStore.LOCK) {
            String expectedSha256 = job.requestProperties.getProperty("sha256", "").toLowerCase(Locale.ROOT);
            // The expected digest is lowercased and must be exactly 64 hex characters; a missing
            // or malformed value fails the pattern and is treated as a mismatch without comparing
            // digests.
            checksumMatches = expectedSha256.matches("[0-9a-f]{64}")
                    && expectedSha256.equals(ApkInstallStore.sha256(job.payload));
        }
        if (!checksumMatches) {
            ApkInstallStore.updateState(job, "failed", "staged APK checksum does not match request", null);
            listener.notifyFailed("APK install failed: checksum mismatch");
            return;
        }
        PackageManager pm = ((Context) context).getPackageManager();
        String apkPath = job.payload.getAbsolutePath();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        // Archive-parsed info is given the APK path as its source directories, so anything
        // resolving application resources from this PackageInfo reads from the staged file.
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            packageInfo.applicationInfo.sourceDir = apkPath;
            packageInfo.applicationInfo.publicSourceDir = apkPath;
        }
        // A null result or blank package name means Android could not read the archive as an app;
        // no session is created.
        if (packageInfo == null || packageInfo.packageName == null || packageInfo.packageName.isEmpty()) {
            ApkInstallStore.updateState(job, "failed", "Android could not parse the staged APK", null);
            listener.notifyFailed("APK install failed: invalid APK");
            return;
        }

        long versionCode = packageInfo.getLongVersionCode();
        String previousState = job.getState();
        // Remembered before any state change so the session created on this pass can be tagged as
        // the post-permission retry.
        boolean resumingAfterPermission = "permission_required".equals(previousState);
        // These properties are merged into the job's stored status on each updateState call below,
        // so later recovery can compare against them.
        Properties permissionState = new Properties();
        permissionState.setProperty("packageName", packageInfo.packageName);
        permissionState.setProperty("versionCode", Long.toString(versionCode));
        permissionState.setProperty("payloadSize", Long.toString(job.payload.length()));
        PackageInfo existing;
        try {
            // NameNotFoundException means the package is absent, which is recorded as a fresh
            // install.
            existing = pm.getPackageInfo(packageInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            existing = null;
        }
        if (existing == null) {
            permissionState.setProperty("previouslyInstalled", "false");
        } else {
            permissionState.setProperty("previouslyInstalled", "true");
            permissionState.setProperty("previousVersionCode",
                    Long.toString(existing.getLongVersionCode()));
            // The prior update time and version let recoverCommittingSession tell a real update
            // from the old package still being present.
            permissionState.setProperty("previousLastUpdateTime",
                    Long.toString(existing.lastUpdateTime));
        }

        // Stop before creating a package installer session while install permission is missing.
        if (!pm.canRequestPackageInstalls()) {
            // The first request time is kept across repeated passes: if 1000 was stored earlier,
            // later passes write 1000 again instead of the current clock.
            permissionState.setProperty("unknownSourcesPermissionRequired", "true");
            String requestedAt = job.statusProperties
                    .getProperty("unknownSourcesPermissionRequiredAt", "");
            permissionState.setProperty("unknownSourcesPermissionRequiredAt",
                    requestedAt.isEmpty()
                            ? Long.toString(System.currentTimeMillis()) : requestedAt);
            ApkInstallStore.updateState(job, "permission_required",
                    "Allow this app to install apps to continue", permissionState);
            // Reported as done rather than failed because the job is waiting for the user to grant
            // the permission, with the verified payload retained.
            listener.notifyDone(job.getRequestId());
            return;
        }

        // Recorded before createSession so an interruption from here on leaves the job in
        // "staging", which resumePendingInstall routes to retryStaging.
        ApkInstallStore.updateState(job, "staging", "Copying verified APK into Android package installer", permissionState);
        PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageInfo.packageName);
        params.setSize(job.payload.length());
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        // The user-action flag is applied only on API 31 and later, and the package-source flag
        // only on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SessionUserActionFlags.applyRequireUserAction(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SessionSourceFlags.applyPackageSource(params);
        }

        // The session id is persisted with the next state write so retryStaging and
        // recoverCommittingSession can abandon or find this session later.
        int sessionId = installer.createSession(params);
        permissionState.setProperty("sessionId", Integer.toString(sessionId));
        // handlePermissionTransition matches an aborted session against this tag, and the
        // retry-count check limits that special handling to one round.
        if (resumingAfterPermission && job.getUnknownSourcesRetries() < 1) {
            // Tag only the session created by this retry after the permission prompt.
            permissionState.setProperty("unknownSourcesPermissionResumeSessionId",
                    Integer.toString(sessionId));
        }
        ApkInstallStore.updateState(job, "staging", "Writing APK to package installer session", permissionState);
        boolean committed = false;
        try {
            // Try-with-resources closes this process's handle on the session; closing does not
            // abandon it.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (FileInputStream input = new FileInputStream(job.payload);
                        OutputStream output = session.openWrite("base.apk", 0, job.payload.length())) {
                    // Copies in 64 KiB chunks until read returns -1 at end of file; the declared
                    // write length equals the payload size also given in setSize.
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                    // Flushes the written bytes to the installer's storage before commit.
                    session.fsync(output);
                }
                // Written before commit so a crash between this write and commit leaves
                // "committing", which recovery resolves by checking whether the session was
                // sealed.
                ApkInstallStore.updateState(job, "committing", "Committing verified APK to Android package installer", permissionState);
                session.commit(createCommitCallback(sessionId, job.getRequestId()));
                // Once commit returns, the installer owns the session: later errors neither mark
                // the job failed nor abandon the session.
                committed = true;
                // The installer callback may already have advanced the state; only move on from "committing".
                ApkInstallStore.updateStateIfMatch(job, "committing", "committed",
                        "Waiting for Android package installer", permissionState);
            }
            listener.notifyFailed("APK verified; opening Android installer");
        } catch (IOException | RuntimeException error) {
            // Only failures before commit overwrite the state; the exception is always rethrown to
            // resumePendingInstall.
            if (!committed) {
                ApkInstallStore.updateState(job, "failed", "Could not stage APK with Android: "
                        + describeFailure(error), null);
            }
            throw error;
        } finally {
            // An uncommitted session is abandoned on every exit path, including the return-free
            // error path, so it is not left behind in the installer.
            if (!committed) {
                try {
                    installer.abandonSession(sessionId);
                } catch (RuntimeException ignored) {
                    // Failing to abandon a staging session must not hide the original cause.
                }
            }
        }
    }

    /**
     * Builds the status callback handed to Session.commit. The intent is explicit to the receiver
     * class and carries the request id and session id as extras.
     */
    public IntentSender createCommitCallback(int sessionId, String requestId) {
        Context appContext = (Context) context;
        Intent intent = new Intent(appContext, (Class<?>) receiver);
        intent.setAction(getStatusAction(appContext));
        // The data URI, such as "<package>://apk-install/req-1", differs per request, so
        // PendingIntents for different requests do not match each other.
        intent.setData(new Uri.Builder()
                .scheme(appContext.getPackageName())
                .authority("apk-install")
                .appendPath(requestId)
                .build());
        intent.putExtra("request_id", requestId);
        intent.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        // FLAG_UPDATE_CURRENT replaces the extras, such as a new session id, when the same request
        // is committed again.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The package installer fills in status extras, so the intent has to stay mutable.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The request code is the request id's hash; the per-request data URI still separates
        // intents whose hashes collide.
        PendingIntent pending = PendingIntent.getBroadcast(appContext, requestId.hashCode(), intent, flags);
        return pending.getIntentSender();
    }

    /**
     * Does nothing unless the job asked for a launch. Otherwise the state is set to "launching"
     * before the intent reaches the listener, so a repeated pass finds the job in a state that
     * routes back here.
     */
    public void launchInstalledApp(InstallJob job, InstallStatusListener listener) throws IOException {
        if (!job.isLaunchRequested()) {
            return;
        }
        Intent launch = ((Context) context).getPackageManager().getLaunchIntentForPackage(job.getPackageName());
        if (launch == null) {
            ApkInstallStore.updateState(job, "failed", "Installed package has no launcher activity", null);
            listener.notifyFailed("Installed app has no launcher activity");
            return;
        }
        // NEW_TASK is required when an activity is started from a non-activity context such as the
        // application context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApkInstallStore.updateState(job, "launching", "Launching installed app", null);
        listener.notifyLaunch(job.getRequestId(), job.getPackageName(), launch);
    }

    /**
     * Returns true only when the recorded package is installed with exactly the recorded
     * versionCode; for example, stored "42" with installed 42 becomes "installed", while installed
     * 41 or an empty package name becomes "failed".
     */
    public boolean verifyInstalled(InstallJob job, InstallStatusListener listener) throws IOException {
        if (!job.getPackageName().isEmpty()) {
            try {
                PackageInfo installed = ((Context) context).getPackageManager()
                        .getPackageInfo(job.getPackageName(), 0);
                // The -1 default, also used for unparsable values, does not match an installed
                // package's version code.
                long expectedVersion = -1L;
                try {
                    expectedVersion = Long.parseLong(
                            job.statusProperties.getProperty("versionCode", "-1"));
                } catch (NumberFormatException ignored) {
                    // A malformed version code never matches an installed package.
                }
                if (installed.getLongVersionCode() == expectedVersion) {
                    Properties completion = new Properties();
                    completion.setProperty("installedAt", Long.toString(System.currentTimeMillis()));
                    ApkInstallStore.updateState(job, "installed",
                            "Installed and verified " + job.getPackageName(), completion);
                    listener.notifyFailed("Installed " + job.getPackageName());
                    return true;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // The requested package is not installed.
            }
        }
        ApkInstallStore.updateState(job, "failed", "Android reported success but the requested package/version is not installed", null);
        listener.notifyFailed("APK install verification failed");
        return false;
    }

    /**
     * Ignores stale or foreign broadcasts: the job must exist, carry this session id, and still be
     * "installer_open". It keeps the state unchanged but records which session had its
     * confirmation shown, which handlePermissionTransition reads.
     */
    public void markConfirmationDispatched(int sessionId, String requestId) throws IOException {
        InstallJob job = ((ApkInstallStore) store).getJob(requestId);
        if (job == null || job.getSessionId() != sessionId
                || !"installer_open".equals(job.getState())) {
            return;
        }
        Properties dispatch = new Properties();
        dispatch.setProperty("confirmationDispatchedSessionId", Integer.toString(sessionId));
        dispatch.setProperty("confirmationDispatchedAt",
                Long.toString(System.currentTimeMillis()));
        // The wording depends on the prior-install flag recorded by stageApk.
        String message = job.wasPreviouslyInstalled()
                ? "Waiting for Android app update approval"
                : "Waiting for Android app install approval";
        // Matching on "installer_open" again means a concurrent transition to another state is not
        // overwritten.
        ApkInstallStore.updateStateIfMatch(job, "installer_open", "installer_open", message, dispatch);
    }

    /**
     * Builds, but does not start, the provisioning command for one of two profiles, and returns it
     * with the pid file path. The provisioner script must already exist in the app home, and the
     * state directory is created on demand.
     */
    public LaunchStore prepareProvisioning(long jobId, String profile) throws IOException {
        ClawBridge config = (ClawBridge) store;
        BlackwallPaths paths = (BlackwallPaths) receiver;
        // Any profile other than "app-builder" or "full", including null, is rejected before
        // touching the file system.
        if (!"app-builder".equals(profile) && !"full".equals(profile)) {
            throw new IllegalArgumentException("unknown factory profile");
        }
        File appHome = paths.home;
        File stateDir = paths.provisioningState;
        File provisioner = new File(appHome, ".blackwall-provision-profile.sh");
        if (!provisioner.isFile()) {
            throw new IOException("profile provisioner is missing");
        }
        // mkdirs returning false is an error only if the directory still does not exist.
        if (!stateDir.isDirectory() && !stateDir.mkdirs()) {
            throw new IOException("cannot create provisioning state directory");
        }
        // The job id plus nanoTime keeps pid files distinct; job 7 yields a name like
        // "process-group-7-<nanos>.pid".
        String pidFileName = "process-group-" + jobId + "-" + System.nanoTime() + ".pid";
        // setsid starts the wrapper shell as a new session leader, so the $$ it writes is also its
        // process group id. umask 077 keeps the pid file owner-only, exit status 125 signals that
        // the pid file could not be written, and exec keeps that same process running the
        // provisioner with the profile. The literal wrapper name fills $0, so the pid path, script
        // and profile are $1, $2 and $3.
        File pidFile = new File(stateDir, pidFileName);
        // The wrapper records its process group id in the pid file before running the provisioner.
        String[] command = {"/system/bin/setsid", "/system/bin/sh", "-c",
                "umask 077; printf '%s\\n' \"$$\" > \"$1\" || exit 125; exec /system/bin/sh \"$2\" \"$3\"",
                "blackwall-core-provision-wrapper", pidFile.getAbsolutePath(), provisioner.getAbsolutePath(), profile};
        // Merging stderr into stdout leaves a single stream for the caller to drain.
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Map<String, String> environment = builder.environment();
        environment.put("BLACKWALL_FILES_DIR", paths.root.getAbsolutePath());
        environment.put("BLACKWALL_APP_HOME", paths.home.getAbsolutePath());
        environment.put("BLACKWALL_PREFIX", paths.runtimeUsr.getAbsolutePath());
        // The host activity component is exported only when ClawBridge supplies a non-empty value.
        if (!((String) config.state).isEmpty()) {
            environment.put("BLACKWALL_HOST_ACTIVITY_COMPONENT", (String) config.state);
        }
        return new LaunchStore(builder, pidFile);
    }

    /**
     * Unbinds the display from this thread before destroying the surface and context, then
     * terminates the display and releases per-thread EGL state. Only valid on an instance from the
     * EGL constructor.
     */
    public void releaseEgl() {
        EGLDisplay display = (EGLDisplay) context;
        EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
        EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, (EGLSurface) receiver);
        EGL14.eglDestroyContext(display, (EGLContext) store);
        EGL14.eglTerminate(display);
        EGL14.eglReleaseThread();
    }

    /**
     * Decides whether an aborted session was the one created right after the permission prompt and
     * never shown to the user. If so, it clears the session bookkeeping, counts the retry and
     * requeues the job, returning true. Example: resume tag 12, session 12, no confirmation
     * recorded and zero retries gives one retry and "queued" when the permission is granted; a
     * second abort finds one retry and returns false.
     */
    public boolean handlePermissionTransition(InstallJob job, int sessionId,
            String trigger) throws IOException {
        boolean granted = ((Context) context).getPackageManager().canRequestPackageInstalls();
        Properties durable = job.statusProperties;
        boolean approvalPhase = false;
        if (Boolean.parseBoolean(durable.getProperty("unknownSourcesPermissionRequired", "false"))) {
            int resumeSessionId = -1;
            try {
                resumeSessionId = Integer.parseInt(durable.getProperty(
                        "unknownSourcesPermissionResumeSessionId", "-1"));
            } catch (NumberFormatException ignored) {
                // Malformed bookkeeping never matches a session.
            }
            approvalPhase = resumeSessionId == sessionId;
        }
        boolean installerOpen = false;
        // A negative session id never counts as having shown the installer.
        if (sessionId >= 0) {
            try {
                installerOpen = Integer.parseInt(durable.getProperty(
                        "confirmationDispatchedSessionId", "-1")) == sessionId;
            } catch (NumberFormatException ignored) {
                // Treat malformed bookkeeping as not having dispatched confirmation.
            }
        }
        // Only one such retry is allowed; after that, aborts fall through to the caller's failure
        // handling.
        boolean deliberateUserCancellation = approvalPhase && !installerOpen
                && job.getUnknownSourcesRetries() < 1;
        if (!deliberateUserCancellation) {
            return false;
        }
        Properties retry = new Properties();
        retry.setProperty("unknownSourcesPermissionAbortRetries",
                Integer.toString(job.getUnknownSourcesRetries() + 1));
        retry.setProperty("unknownSourcesPermissionResumeSessionId", "-1");
        // Reset so the next session's tag and dispatch record start clean and cannot match a later
        // session by accident.
        retry.setProperty("confirmationDispatchedSessionId", "-1");
        retry.setProperty("sessionId", "-1");
        retry.setProperty("installerReportedSuccess", "false");
        retry.setProperty("lastAbortedSessionId", Integer.toString(sessionId));
        // Without the permission the job waits in "permission_required" instead of failing,
        // keeping the verified payload.
        String nextState = granted ? "queued" : "permission_required";
        String message = granted
                ? "Retrying the retained verified APK after the permission transition"
                : "Install permission is still required; the verified APK is retained";
        if (trigger != null && !trigger.trim().isEmpty()) {
            retry.setProperty("lastPermissionRetryReason", trigger);
        }
        // Uses the state read now as the expected state, so a transition made by another writer in
        // between is not overwritten.
        ApkInstallStore.updateStateIfMatch(job, job.getState(), nextState, message, retry);
        return true;
    }

    /**
     * Abandons the session recorded for an interrupted copy, if any, and requeues the job so the
     * next pass restages it from the retained payload.
     */
    public void retryStaging(InstallJob job) throws IOException {
        int sessionId = job.getSessionId();
        if (sessionId >= 0) {
            try {
                ((Context) context).getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (RuntimeException ignored) {
                // A missing/completed session may already be gone; the payload is intact.
            }
        }
        ApkInstallStore.updateState(job, "queued", "Retrying an interrupted APK staging operation", null);
    }

    /**
     * Resolves a job left in a committed-side state after an interruption. A success already
     * reported by the installer is verified and launched. A known session still marked
     * "committing" is promoted to "committed" if sealed, otherwise abandoned and requeued. A
     * session that has been gone for at least 15 seconds is checked against the installed package
     * before the job is retried or failed.
     */
    public void recoverCommittingSession(InstallJob job,
            InstallStatusListener listener) throws IOException {
        Context appContext = (Context) context;
        Properties properties = job.statusProperties;
        if (Boolean.parseBoolean(
                properties.getProperty("installerReportedSuccess", "false"))) {
            if (verifyInstalled(job, listener)) {
                launchInstalledApp(job, listener);
            }
            return;
        }
        int sessionId = job.getSessionId();
        PackageInstaller.SessionInfo session = null;
        // Only sessions owned by this app are listed; a negative recorded id skips the search and
        // leaves session null.
        if (sessionId >= 0) {
            List<PackageInstaller.SessionInfo> sessions = appContext.getPackageManager()
                    .getPackageInstaller().getMySessions();
            for (PackageInstaller.SessionInfo candidate : sessions) {
                if (candidate.getSessionId() == sessionId) {
                    session = candidate;
                    break;
                }
            }
        }
        if ("committing".equals(job.getState()) && session != null) {
            boolean sealed = false;
            // The accessors are looked up by name, and a missing method or failed call just moves
            // on to the next name.
            for (String methodName : new String[] {"isCommitted", "isSealed"}) {
                try {
                    Object value = PackageInstaller.SessionInfo.class
                            .getMethod(methodName).invoke(session);
                    if (Boolean.TRUE.equals(value)) {
                        sealed = true;
                        break;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try the next accessor.
                }
            }
            if (sealed) {
                ApkInstallStore.updateStateIfMatch(job, "committing", "committed",
                        "Recovered committed Android package installer session", null);
                return;
            }
            // Requeue only if abandoning works; if abandon throws, the session is treated as
            // already sealed and the job is promoted to "committed".
            try {
                appContext.getPackageManager().getPackageInstaller().abandonSession(sessionId);
                ApkInstallStore.updateStateIfMatch(job, "committing", "queued",
                        "Retrying APK after an interrupted commit", null);
            } catch (RuntimeException ignored) {
                ApkInstallStore.updateStateIfMatch(job, "committing", "committed",
                        "Recovered sealed Android package installer session", null);
            }
            return;
        }

        // Gives the installer a 15000 ms grace period: a job updated 10 seconds ago with no
        // session is left untouched on this pass. A live session in a state other than
        // "committing" is also left alone.
        long updatedAge = System.currentTimeMillis() - job.getUpdatedAt();
        if (session == null && updatedAge >= 15000L) {
            String packageName = job.getPackageName();
            PackageInfo current = null;
            if (packageName != null && !packageName.isEmpty()) {
                try {
                    current = appContext.getPackageManager().getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Not installed.
                }
            }
            if (current != null) {
                long expectedVersion = -1L;
                try {
                    expectedVersion = Long.parseLong(properties
                            .getProperty("versionCode", "-1"));
                } catch (NumberFormatException ignored) {
                    // A malformed version code never matches an installed package.
                }
                // The version matches, but a package that was already installed may simply be the
                // old one.
                if (current.getLongVersionCode() == expectedVersion) {
                    // An update counts only if the installed package differs from the recorded previous one.
                    boolean unchanged = false;
                    if (job.wasPreviouslyInstalled()) {
                        long previousLastUpdateTime = -1L;
                        try {
                            previousLastUpdateTime = Long.parseLong(
                                    properties.getProperty("previousLastUpdateTime", "-1"));
                        } catch (NumberFormatException ignored) {
                            // Keep the default.
                        }
                        // Unchanged means the update time has not advanced and the version equals
                        // the previous one; for example, version 5 installed over version 5 with
                        // the same update time does not count as installed.
                        if (current.lastUpdateTime <= previousLastUpdateTime) {
                            long previousVersionCode = -1L;
                            try {
                                previousVersionCode = Long.parseLong(
                                        properties.getProperty("previousVersionCode", "-1"));
                            } catch (NumberFormatException ignored) {
                                // Keep the default.
                            }
                            unchanged = current.getLongVersionCode() == previousVersionCode;
                        }
                    }
                    if (!unchanged) {
                        if (verifyInstalled(job, listener)) {
                            launchInstalledApp(job, listener);
                        }
                        return;
                    }
                }
            }
            // Before failing, a lost session that was the untouched post-permission retry is
            // requeued instead.
            if (handlePermissionTransition(job, sessionId,
                    "Package installer session disappeared before confirmation")) {
                listener.notifyFailed("Android install permission changed; retrying the verified APK");
                return;
            }
            ApkInstallStore.updateState(job, "failed",
                    "Package installer session ended without a verified install result", null);
            listener.notifyFailed("APK install failed: installer session was lost");
        }
    }

    /**
     * A null or blank message falls back to the exception's simple class name, for example
     * "IOException"; otherwise the message goes through TextSanitizer with newline and
     * carriage-return arguments paired with spaces.
     */
    public static String describeFailure(Exception error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return TextSanitizer.sanitizeText(message, '\n', ' ', '\r', ' ');
    }

}
