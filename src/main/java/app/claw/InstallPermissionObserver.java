/*
 * Listens for app-op changes and, when the install-packages op changes for this package, asks the
 * supervisor service to publish an install_permission_changed event with context id
 * "install_permission" and an empty payload; other ops and packages are ignored.
 */
package app.claw;

import android.app.AppOpsManager;
import android.content.Context;

import app.assets.ApkInstallWorker;

import org.json.JSONObject;

// Publishes an event when this app's install-packages permission changes
public final class InstallPermissionObserver implements AppOpsManager.OnOpChangedListener {
    public final ApkInstallWorker owner;

    public InstallPermissionObserver(ApkInstallWorker owner) {
        this.owner = owner;
    }

    @Override
    public final void onOpChanged(String op, String packageName) {
        // owner.context is cast to Context, so anything else stored there throws
        // ClassCastException.
        Context context = (Context) owner.context;
        if ("android:request_install_packages".equals(op)
                && context.getPackageName().equals(packageName)) {
            EventPublisher.publishToService(context,
                    "wishware.android.install_permission_changed",
                    "install_permission", new JSONObject());
        }
    }
}
