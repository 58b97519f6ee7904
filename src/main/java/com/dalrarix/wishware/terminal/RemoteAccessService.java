/*
 * Runs remote SSH access as a foreground service with a silent, ongoing notification. onCreate
 * builds the RemoteAccessController and registers a low-importance channel with no sound,
 * vibration, lights or badge. onStartCommand either handles the stop action or posts a "Starting"
 * notification, marks the service running, queues a one-time task on a single-thread executor and
 * schedules refreshTask on the main looper. Notifications from buildNotification open MainActivity
 * when tapped, and their "Stop remote SSH" action sends ACTION_STOP back to this service. running
 * and foregroundStarted are volatile so that writes on the main thread are visible on other
 * threads.
 */
package com.dalrarix.wishware.terminal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalrarix.wishware.PollingTask;
import com.dalrarix.wishware.R;

import app.ui.ForegroundBehaviorHelper;
import app.ui.NotificationHelper;
import app.ui.RemoteStatus;
import app.ui.ServiceTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteAccessService extends Service {
    /**
     * The system fixes a channel's sound and importance once it is first created, so changes to
     * the silent settings in onCreate only take effect under a different ID.
     */
    private static final String CHANNEL_ID = "wishware_terminal_remote_access_silent_v1";
    /**
     * Used as the default action when the system redelivers a null intent to this sticky service.
     */
    private static final String ACTION_START = "com.dalrarix.wishware.REMOTE_ACCESS_START";
    private static final String ACTION_STOP = "com.dalrarix.wishware.REMOTE_ACCESS_STOP";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public RemoteAccessController controller;
    public volatile boolean running;
    public volatile boolean foregroundStarted;

    /**
     * Posted on mainHandler 15 s after each start command, and removed again on stop and in
     * onDestroy.
     */
    public final PollingTask refreshTask = new PollingTask(this, 2);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new RemoteAccessController(this);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Wishware remote access",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows when Wishware remote SSH access is active");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system recreated the service after START_STICKY, so it is
        // treated as a start.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            // The stop path clears running, drops any pending refresh and queues its task behind
            // any earlier executor work. START_NOT_STICKY keeps the system from recreating the
            // service after a stop.
            running = false;
            mainHandler.removeCallbacks(refreshTask);
            executor.execute(new ServiceTask(this, 0));
            return START_NOT_STICKY;
        }

        // The foreground notification is posted before the background work is queued, so the
        // service is already in the foreground when that work runs.
        showNotification(buildNotification("Remote SSH: Starting"));
        running = true;
        // The guard lets task 3 be queued only on the first start command of this instance. Later
        // start commands only refresh the notification and the timer.
        if (!foregroundStarted) {
            foregroundStarted = true;
            executor.execute(new ServiceTask(this, 3));
        }
        // Removing before posting keeps a single pending refresh, always 15 s after the latest
        // start.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 15_000L);
        return START_STICKY;
    }

    public void showNotification(Notification notification) {
        // Q and later go through NotificationHelper. Earlier versions call startForeground
        // directly with notification id 43.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationHelper.startRemoteForeground(this, notification);
        } else {
            startForeground(43, notification);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        mainHandler.removeCallbacks(refreshTask);
        // shutdownNow interrupts the running task and discards tasks still in the queue, so work
        // queued just before destruction does not run.
        executor.shutdownNow();
        super.onDestroy();
    }

    public Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The different request codes (1 and 2) keep the content intent and the stop intent
        // distinct. FLAG_UPDATE_CURRENT makes repeated builds reuse them.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            1,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, RemoteAccessService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(
            this,
            2,
            stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The notification is ongoing, alerts only once and has no sound, vibration, badge or
        // timestamp, so reposting it with new text stays silent.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Wishware")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setDefaults(0)
            .setSound(null)
            .setVibrate(null)
            .setBadgeIconType(Notification.BADGE_ICON_NONE)
            .setShowWhen(false)
            .addAction(new Notification.Action.Builder(R.mipmap.ic_launcher, "Stop remote SSH", stopIntent).build());
        // ForegroundBehaviorHelper is applied only on Android S and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundBehaviorHelper.setForegroundBehavior(builder);
        }
        return builder.build();
    }

    // Prefers the connected host, then the raw status line, then the status summary.
    public static String notificationText(String rawStatus, RemoteStatus status) {
        // status must be non-null. For example, hostName "pi" gives "Remote SSH: pi". An empty
        // hostName with rawStatus "Connecting" returns "Connecting". If both are empty,
        // status.statusText() is used.
        String hostName = status.hostName;
        if (hostName != null && !hostName.isEmpty()) {
            return "Remote SSH: " + hostName;
        }
        if (rawStatus != null && !rawStatus.isEmpty()) {
            return rawStatus;
        }
        return status.statusText();
    }
}
