/*
 * Static helpers shared by the app's activities and services: opening pages behind the onboarding
 * gate, building labels and notifications, checking the keys and types of parsed JSON maps, and
 * vetting a downloaded update APK. Most page openers go through launchActivity, which asks
 * OnboardingGate before starting anything other than onboarding. Claw message notifications first
 * sanitize the incoming snapshot, then record its project id in private preferences so each
 * delivery is posted at most once, and post only while no activity is visible. verifyUpdateApk
 * first gathers facts about the file, archive, signers and zip entries, then compares them in a
 * fixed order, throwing an IOException with a fixed code at the first failure.
 */
package app.dispatch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ClawActivity;
import com.dalrarix.wishware.ClawToolActivity;
import com.dalrarix.wishware.OnboardingActivity;
import com.dalrarix.wishware.R;
import com.dalrarix.wishware.SettingsActivity;
import com.dalrarix.wishware.WishwareActivity;
import com.dalrarix.wishware.WishwareApplication;
import com.dalrarix.wishware.ProjectStatusSnapshot;
import com.dalrarix.wishware.ServiceState;

import app.claw.RuntimeDeployer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Shared helpers for navigation, views, notifications, JSON field checks and update verification.
public abstract class WishwareHelpers {

    /**
     * Builds a TextView from the given text, size, color and weight; setTextSize(float) reads the
     * size as scaled pixels, and font padding is turned off so the line height follows the glyphs
     * closely.
     */
    public static TextView createLabel(

            WishwareActivity context,
            Typeface typeface,
            String text,
            float textSize,
            int color,
            boolean bold
    ) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Resumes a profile whose status reads ready but whose files are incomplete; otherwise starts
     * the terminal's onboarding poll.
     */
    public static void startProfileSetupIfNeeded(com.dalrarix.wishware.terminal.MainActivity activity) {
        String profile = app.assets.CoreAssetInstaller.findInterruptedProfile(activity);
        if (profile != null) {
            com.dalrarix.wishware.terminal.LocalRuntimeService.startProfileInstall(activity, profile);
        } else {
            activity.scheduleOnboardingTask();
        }
    }

    /**
     * Starts target from source, with an optional action. When the gate blocks, it returns without
     * starting anything and without telling the caller the launch was skipped.
     */
    public static void launchActivity(Activity source, Class<?> target, String action) {
        // Every page but onboarding stays closed while the gate reports that onboarding is still required.
        if (target != OnboardingActivity.class && app.onboarding.OnboardingGate.requireOnboarding(source)) {
            return;
        }
        Intent intent = new Intent(source, target);
        // An already open page is brought forward instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // With a null action the intent carries no action, so the target sees a plain explicit
        // launch.
        if (action != null) {
            intent.setAction(action);
        }
        source.startActivity(intent);
    }

    public static void openChat(Activity source) {
        launchActivity(source, ChatActivity.class, null);
    }

    public static void openClaw(Activity source) {
        launchActivity(source, ClawActivity.class, null);
    }

    /**
     * Starts the tool page directly instead of through launchActivity, so no onboarding check runs
     * on this path. The tool name travels in the "claw_tool" extra.
     */
    public static void openClawTool(Activity source, String tool) {
        Intent intent = new Intent(source, ClawToolActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("claw_tool", tool);
        source.startActivity(intent);
    }

    public static void openMain(Activity source) {
        // Returning to the shell cannot bypass the onboarding guard.
        if (app.onboarding.OnboardingGate.requireOnboarding(source)) {
            return;
        }
        Intent intent = new Intent(source, WishwareActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes any activities above an existing main instance and
        // hands the intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        source.startActivity(intent);
    }

    /**
     * Opens the account URL in whatever app handles ACTION_VIEW. The URL first goes through
     * RuntimeDeployer.appendTestTrafficQuery along with the app's files directory, and no
     * onboarding check runs here.
     */
    public static void openAccountPage(Activity source) {
        source.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(RuntimeDeployer.appendTestTrafficQuery(
                        source.getApplicationContext().getFilesDir(),
                        "https://portal.example/account"
                ))
        ));
    }

    public static void openSettings(Activity source) {
        launchActivity(source, SettingsActivity.class, null);
    }

    /**
     * Posts the update-ready notification. Tapping it opens settings with the
     * "wishware_settings_update" extra set to true.
     */
    public static void showUpdateReadyNotification(
            Context context,
            String versionName
    ) {
        String title = context.getString(
                R.string.update_ready_title
        );
        String detail = context.getString(
                R.string.update_ready_detail,
                versionName
        );
        Intent intent = new Intent(
                context,
                SettingsActivity.class
        );
        // NEW_TASK is required because the context may be an application or service context, and
        // starting an activity from one of those without this flag fails.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
        intent.putExtra(
                "wishware_settings_update",
                true
        );
        // The fixed request code together with FLAG_UPDATE_CURRENT means a later call reuses the
        // same pending intent and replaces its extras. FLAG_IMMUTABLE stops the receiver from
        // altering the intent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        43_001,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE
                );
        showUpdateNotification(
                context,
                title,
                detail,
                pendingIntent
        );
    }

    /**
     * Creates or refreshes the update channel on every call; creating a channel with an existing
     * id only updates its name and description. The notification id is fixed, so a newer update
     * notification replaces an earlier one instead of stacking.
     */
    public static void showUpdateNotification(
            Context context,
            String title,
            String text,
            PendingIntent intent
    ) {
        NotificationManager manager = context.getSystemService(
                NotificationManager.class
        );
        NotificationChannel channel =
                new NotificationChannel(
                        "wishware.updates.v1",
                        context.getString(
                                R.string.update_channel_name
                        ),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
        channel.setDescription(
                context.getString(
                        R.string.update_channel_detail
                )
        );
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        manager.notify(
                43_001,
                new Notification.Builder(
                        context,
                        "wishware.updates.v1"
                )
                        .setSmallIcon(
                                R.mipmap.wishware_notification
                        )
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(
                                new Notification.BigTextStyle()
                                        .bigText(text)
                        )
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setCategory(
                                Notification.CATEGORY_STATUS
                        )
                        .setVisibility(
                                Notification.VISIBILITY_PRIVATE
                        )
                        .build()
        );
    }

    /**
     * Compares key sets, so order does not matter and duplicate names collapse. For example, names
     * a,b accept keys {b,a} but reject {a} or {a,b,c}. The message lists both the expected and the
     * found sets.
     */
    public static void requireExactJsonFields(Map<String, Object> fields, String objectName, String... names) throws IOException {
        Set<String> expected = new LinkedHashSet<>(Arrays.asList(names));
        if (!fields.keySet().equals(expected)) {
            throw new IOException("ASK_JSON_FIELDS: " + objectName + " expected " + expected + " found " + fields.keySet());
        }
    }

    /**
     * Unlike requireExactJsonFields, these messages do not name the field at fault. An empty map
     * passes only when required is empty.
     */
    public static void requireJsonFields(Map<String, Object> fields, String objectName, Set<String> required, Set<String> optional) throws IOException {
        // Required fields must be present, and nothing outside the required and optional sets may appear.
        if (!fields.keySet().containsAll(required)) {
            throw new IOException("ASK_JSON_FIELDS: " + objectName + " missing required field");
        }
        Set<String> allowed = new LinkedHashSet<>(required);
        allowed.addAll(optional);
        if (!allowed.containsAll(fields.keySet())) {
            throw new IOException("ASK_JSON_FIELDS: " + objectName + " unknown field");
        }
    }

    /**
     * A null value also fails, because instanceof is false for null.
     */
    public static String requireJsonString(Object value, String fieldName) throws IOException {
        if (!(value instanceof String string)) {
            throw new IOException("ASK_JSON_TYPE: " + fieldName + " string");
        }
        return string;
    }

    public static int dp(WishwareActivity context, int value) {
        // Converts density-independent units to pixels, rounding to the nearest pixel. For
        // example, 16 at density 2.625 gives 42.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Registers the events channel (no launcher badge) and the messages channel (with badge). Both
     * must exist before notifications are posted to them, and showClawMessageNotification calls
     * this each time before posting.
     */
    public static void createNotificationChannels(Context context) {
        NotificationChannel events = new NotificationChannel(
                "wishware.claw.events.v1",
                context.getString(R.string.claw_event_channel),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        events.setDescription(
                context.getString(R.string.claw_event_channel_description)
        );
        events.setShowBadge(false);

        NotificationChannel messages = new NotificationChannel(
                "wishware.claw.messages.v1",
                context.getString(R.string.claw_message_channel),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        messages.setDescription(
                context.getString(R.string.claw_message_channel_description)
        );
        messages.setShowBadge(true);

        NotificationManager manager = context.getSystemService(
                NotificationManager.class
        );
        manager.createNotificationChannel(events);
        manager.createNotificationChannel(messages);
    }

    /**
     * Returns the builder rather than a built notification, so callers can adjust it before
     * build(). Its settings match the update notification except that the channel and category
     * come from the caller.
     */
    public static Notification.Builder buildNotification(
            Context context,
            String channel,
            String title,
            String detail,
            PendingIntent intent,
            String category
    ) {
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.mipmap.wishware_notification)
                .setContentTitle(title)
                .setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setCategory(category)
                .setVisibility(
                        Notification.VISIBILITY_PRIVATE
                );
    }

    public static String buildClawEventDetail(Context context, ServiceState state, long startedAt, String message) {
        // Ordinals follow ServiceState's declaration order: started, stopped, crashed, exhausted.
        return switch (state.ordinal()) {
            // startedAt is clamped at zero, so a negative time is shown as 0.
            case 0 -> context.getString(
                    R.string.claw_event_started_detail,
                    Math.max(0L, startedAt)
            );
            case 1 ->
                    context.getString(R.string.claw_event_stopped_detail);
            // The crashed and exhausted states prefer the caller's message and fall back only when
            // it is empty, so message must be non-null for these two states.
            case 2 -> message.isEmpty()
                    ? context.getString(R.string.claw_event_crashed_detail) : message;
            case 3 -> message.isEmpty()
                    ? "CLAW_GATEWAY_RESTART_EXHAUSTED" : message;
            // Reached only if ServiceState gains a constant beyond the four handled here.
            default -> throw new AssertionError(state);
        };
    }

    public static String buildClawEventTitle(Context context, ServiceState state) {
        // Uses the same ordinal mapping as buildClawEventDetail, so the title and detail for a
        // state always match.
        return switch (state.ordinal()) {
            case 0 -> context.getString(R.string.claw_event_started);
            case 1 -> context.getString(R.string.claw_event_stopped);
            case 2 -> context.getString(R.string.claw_event_crashed);
            case 3 -> context.getString(R.string.claw_event_exhausted);
            default -> throw new AssertionError(state);
        };
    }

    // Quotes a string and escapes it as a JSON string literal.
    public static String toJsonString(String value) {
        // value must be non-null. The extra 16 characters of capacity leave room for the quotes
        // and a few escapes.
        StringBuilder json = new StringBuilder(value.length() + 16).append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> json.append("\\\"");
                case '\\' -> json.append("\\\\");
                case '\b' -> json.append("\\b");
                case '\f' -> json.append("\\f");
                case '\n' -> json.append("\\n");
                case '\r' -> json.append("\\r");
                case '\t' -> json.append("\\t");
                default -> {
                    if (character < 0x20) {
                        json.append(String.format("\\u%04x", (int) character));
                    } else {
                        json.append(character);
                    }
                }
            }
        }
        return json.append('"').toString();
    }

    /**
     * Returns true only when a notification was posted. It returns false for an invalid project
     * id, a delivery already seen, or a visible activity.
     */
    public static boolean showClawMessageNotification(
            Context context,
            ProjectStatusSnapshot unsafeStatus
    ) {
        Context application = context.getApplicationContext();
        // The project id is the delivery key; if it fails sanitizeToken, no snapshot is built and
        // the method returns false.
        String deliveryId = sanitizeToken(
                127,
                unsafeStatus.projectId
        );
        ProjectStatusSnapshot status = deliveryId.isEmpty()
                ? null : new ProjectStatusSnapshot(
                deliveryId,
                sanitizeToken(
                        127,
                        unsafeStatus.packageName
                ),
                sanitizeToken(
                        127,
                        unsafeStatus.versionCode
                ),
                sanitizeToken(
                        127,
                        unsafeStatus.versionName
                ),
                sanitizeToken(
                        127,
                        unsafeStatus.buildState
                ),
                sanitizeToken(
                        127,
                        unsafeStatus.installState
                ),
                ProjectStatusSnapshot.truncate(
                        512,
                        unsafeStatus.launchState
                ),
                ProjectStatusSnapshot.truncate(
                        240,
                        unsafeStatus.observedAt
                )
        );
        if (status != null
                && !status.projectId.isEmpty()) {
            String observedAt = status.observedAt;
            deliveryId = status.projectId;
            SharedPreferences prefs =
                    application.getSharedPreferences(
                            "wishware_claw_event_notifications",
                            Activity.MODE_PRIVATE
                    );
            String previous = prefs.getString(
                    "delivery_ids",
                    ""
            );
            // Ids are stored joined by newlines. Sanitized ids cannot contain a newline, so
            // splitting restores each id exactly.
            List<String> entries =
                    previous == null || previous.isEmpty()
                            ? new ArrayList<>()
                            : new ArrayList<>(
                                    Arrays.asList(
                                            previous.split("\n")
                                    )
                            );
            // Each delivery is announced once; only the most recent 64 ids are remembered.
            if (entries.contains(deliveryId)) {
                return false;
            }
            entries.add(deliveryId);
            // The oldest ids are dropped first; for example, adding a 65th id removes the first
            // one stored.
            while (entries.size() > 64) {
                entries.remove(0);
            }
            // commit writes synchronously, so the id is stored before the visibility check. A
            // delivery that arrives while an activity is visible is therefore recorded and never
            // announced later.
            prefs.edit()
                    .putString(
                            "delivery_ids",
                            String.join(
                                    "\n",
                                    entries
                            )
                    )
                    .commit();
            if (WishwareApplication.isActivityVisible()) {
                return false;
            }

            createNotificationChannels(
                    application
            );
            Intent open = new Intent(
                    application,
                    ChatActivity.class
            );
            open.addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            open.putExtra(
                    "wishware_notification_delivery_id",
                    deliveryId
            );
            // The chat page receives packageName as the run id and launchState as the context id.
            open.putExtra(
                    "wishware_notification_run_id",
                    status.packageName
            );
            open.putExtra(
                    "wishware_notification_context_id",
                    status.launchState
            );
            // The request code and the notification id use the same formula, 42_000 plus the id's
            // hash mod 10_000, in the range 42_000 to 51_999. floorMod keeps negative hashes in
            // range; for example, a hash of -3 gives 51_997. The same id always maps to the same
            // slot, so a later post replaces the earlier one, and two ids whose hashes agree mod
            // 10_000 also share a slot.
            PendingIntent pending = PendingIntent.getActivity(
                    application,
                    42_000
                            + Math.floorMod(
                            deliveryId.hashCode(),
                            10_000
                    ),
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
            );
            String title = application.getString(R.string.claw_message_title);
            // A non-empty observedAt is shown as the body text in place of the ready string.
            String detail = observedAt.isEmpty() ? application.getString(R.string.claw_message_ready) : observedAt;
            Notification notification = buildNotification(
                    application,
                    "wishware.claw.messages.v1",
                    title,
                    detail,
                    pending,
                    Notification.CATEGORY_MESSAGE
            ).build();
            application.getSystemService(
                    NotificationManager.class
            ).notify(
                    42_000
                            + Math.floorMod(
                            deliveryId.hashCode(),
                            10_000
                    ),
                    notification
            );
            return true;
        }
        return false;
    }

    // Keeps a trimmed token only when it fits the length limit and the identifier alphabet; otherwise returns "".
    public static String sanitizeToken(int maximum, String value) {
        String normalized = value == null ? "" : value.trim();
        // Examples: " abc-1 " becomes "abc-1"; "a b" becomes "" because space is outside the
        // alphabet; null, or a string that is empty after trimming, also gives "" because the
        // pattern needs at least one character.
        return normalized.length() <= maximum
                && normalized.matches("[A-Za-z0-9._:-]+")
                ? normalized : "";
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff". The output is
            // lowercase, and Locale.ROOT keeps the digits ASCII.
            text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return text.toString();
    }

    public static long getInstalledVersionCode(Context context) throws IOException {
        try {
            // getLongVersionCode combines the major and minor version codes into one long value.
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
            ).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("UPDATE_INSTALLED_PACKAGE_MISSING", exception);
        }
    }

    public static void verifyUpdateApk(Context context, File file, app.update.UpdateManifest manifest) throws IOException {
        // Size and symlink checks run before hashing, so a file of the wrong length is rejected
        // without being read.
        if (!file.isFile() || file.length() != manifest.apkSizeBytes
                || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("UPDATE_APK_FILE_INVALID");
        }
        String digest = manifest.apkSha256;
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("UPDATE_SHA256_UNAVAILABLE", exception);
        }
        try (InputStream input = new FileInputStream(file)) {
            // Hashes the file in 64 KiB chunks, so memory use does not grow with the APK size.
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                sha256.update(buffer, 0, read);
            }
        }
        // The comparison is case-sensitive against toHex's lowercase output, so manifest.apkSha256
        // must be lowercase hex.
        if (!digest.equals(toHex(sha256.digest()))) {
            throw new IOException("UPDATE_APK_SHA256_MISMATCH");
        }

        PackageManager packageManager = context.getPackageManager();
        // Both flags are requested; signingInfo is used when present, and the legacy signatures
        // array is the fallback.
        PackageInfo archive = packageManager.getPackageArchiveInfo(
                file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES
                        | PackageManager.GET_SIGNATURES
        );
        if (archive == null || archive.applicationInfo == null
                || archive.packageName == null) {
            throw new IOException("UPDATE_APK_ARCHIVE_INVALID");
        }
        Signature[] archiveSignatures = archive.signingInfo != null
                ? archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        // Anything other than exactly one signer fails, including an APK with several signers.
        if (archiveSignatures == null || archiveSignatures.length != 1) {
            throw new IOException("UPDATE_APK_SINGLE_SIGNER_REQUIRED");
        }
        Signature archiveSigner = archiveSignatures[0];
        PackageInfo installed;
        try {
            installed = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
                            | PackageManager.GET_SIGNATURES
            );
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("UPDATE_INSTALLED_PACKAGE_MISSING", exception);
        }
        Signature[] installedSignatures = installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        if (installedSignatures == null || installedSignatures.length != 1) {
            throw new IOException("UPDATE_APK_SINGLE_SIGNER_REQUIRED");
        }
        String archiveSigner256;
        String installedSigner256;
        try {
            // Signers are compared by the SHA-256 of each certificate's encoded bytes, in the same
            // lowercase hex form as the manifest value.
            archiveSigner256 = toHex(
                    MessageDigest.getInstance("SHA-256").digest(archiveSigner.toByteArray())
            );
            installedSigner256 = toHex(
                    MessageDigest.getInstance("SHA-256").digest(installedSignatures[0].toByteArray())
            );
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("UPDATE_SHA256_UNAVAILABLE", exception);
        }
        String installedPackage = context.getPackageName();
        String archivePackage = archive.packageName;
        String archiveVersion = archive.versionName;
        long archiveCode = archive.getLongVersionCode();
        // The installed version code is read through getInstalledVersionCode, which maps a missing
        // package to the same error code used above.
        long installedCode = getInstalledVersionCode(context);
        int minSdk = archive.applicationInfo.minSdkVersion;
        int targetSdk = archive.applicationInfo.targetSdkVersion;
        boolean debuggable = (archive.applicationInfo.flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean splits = archive.splitNames != null
                && archive.splitNames.length != 0;
        boolean debugSigner;
        try (InputStream encoded = new ByteArrayInputStream(
                archiveSigner.toByteArray()
        )) {
            // Parses the signer as X.509 and flags it when its subject contains "CN=Android
            // Debug", the subject of Android's default debug certificate.
            debugSigner = ((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(encoded))
                    .getSubjectX500Principal()
                    .getName()
                    .contains("CN=Android Debug");
        } catch (CertificateException exception) {
            throw new IOException("UPDATE_APK_CERTIFICATE_INVALID", exception);
        }
        Set<String> abis = new HashSet<>();
        // The zip scan stops after 200_000 entries and rejects names that start with "/" or
        // contain "../". It collects the ABI folder of every file under lib/.
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int entryCount = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (++entryCount > 200_000) {
                    throw new IOException("UPDATE_APK_ZIP_ENTRY_LIMIT");
                }
                String name = entry.getName();
                if (name.startsWith("/")
                        || name.contains("../")) {
                    throw new IOException("UPDATE_APK_ZIP_PATH_INVALID");
                }
                if (!entry.isDirectory() && name.startsWith("lib/")) {
                    // Searching from index 4 finds the slash after the ABI. For example,
                    // "lib/arm64-v8a/libx.so" gives slash 13 and ABI "arm64-v8a", while "lib/x.so"
                    // gives -1 and "lib//x.so" gives 4, and both are rejected.
                    int slash = name.indexOf('/', 4);
                    if (slash <= 4) {
                        throw new IOException("UPDATE_APK_ABI_PATH_INVALID");
                    }
                    abis.add(name.substring(4, slash));
                }
            }
        }

        // Both the running package and the archive must carry the one fixed package name.
        if (!"com.dalrarix.wishware".equals(installedPackage)
                || !"com.dalrarix.wishware".equals(archivePackage)) {
            throw new IOException("UPDATE_APK_PACKAGE_MISMATCH");
        }
        if (archiveCode != manifest.versionCode
                || !manifest.versionName.equals(archiveVersion)) {
            throw new IOException("UPDATE_APK_VERSION_MISMATCH");
        }
        // The version code must be strictly higher, so reinstalling the same version fails as well
        // as a downgrade.
        if (archiveCode <= installedCode) {
            throw new IOException("UPDATE_APK_DOWNGRADE_FORBIDDEN");
        }
        // Both the minimum and the target SDK must be exactly 28.
        if (minSdk != 28 || targetSdk != 28) {
            throw new IOException("UPDATE_APK_SDK_MISMATCH");
        }
        if (debuggable) {
            throw new IOException("UPDATE_APK_DEBUGGABLE_FORBIDDEN");
        }
        if (splits) {
            throw new IOException("UPDATE_APK_SPLITS_FORBIDDEN");
        }
        // The signer must match both the manifest's value and the installed app's signer.
        if (!manifest.signingCertificateSha256.equals(archiveSigner256)
                || !installedSigner256.equals(archiveSigner256)) {
            throw new IOException("UPDATE_APK_SIGNER_MISMATCH");
        }
        if (debugSigner) {
            throw new IOException("UPDATE_APK_DEBUG_SIGNER_FORBIDDEN");
        }
        // Exactly one ABI, arm64-v8a, must be present, so an APK with no lib/ files fails too.
        if (abis.size() != 1 || !abis.contains("arm64-v8a")) {
            throw new IOException("UPDATE_APK_ABI_MISMATCH");
        }
    }
}
