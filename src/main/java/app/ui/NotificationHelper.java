/*
 * Static wrappers for calls that need newer platform APIs: clearing an edit field's cursor
 * drawable, and starting either service in the foreground with the data-sync type.
 */
package app.ui;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.widget.EditText;

import com.dalrarix.wishware.terminal.LocalRuntimeService;
import com.dalrarix.wishware.terminal.RemoteAccessService;

public abstract class NotificationHelper {
    public static void clearCursorDrawable(EditText editText) {
        editText.setTextCursorDrawable(null);
    }

    public static void startLocalForeground(LocalRuntimeService service, Notification notification) {
        // Notification id 42 belongs to the local runtime service and 43 to remote access, so the
        // two services keep separate notifications.
        service.startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void startRemoteForeground(RemoteAccessService service, Notification notification) {
        service.startForeground(43, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
