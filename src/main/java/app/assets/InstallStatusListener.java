/*
 * Callback contract for reporting that an install finished, failed, or should launch a package.
 */
package app.assets;

import android.content.Intent;

public interface InstallStatusListener {
    void notifyDone(String status);
    void notifyFailed(String status);
    void notifyLaunch(String status, String packageName, Intent statusIntent);
}
