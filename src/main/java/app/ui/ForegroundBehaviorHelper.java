/*
 * Lets the system defer showing this builder's foreground-service notification.
 */
package app.ui;

import android.app.Notification;

public abstract class ForegroundBehaviorHelper {
    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFERRED);
    }
}
