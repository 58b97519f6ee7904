/*
 * Receives launch, failure and completion notices from the home installer. A launch notice is
 * moved onto the UI thread as a mode 2 `BackgroundTask`, which calls
 * `WishwareActivity.launchInstalledAppStatic`. Failure and completion notices are only logged.
 */
package com.dalrarix.wishware;

import android.content.Intent;
import android.util.Log;

import app.assets.InstallStatusListener;
import app.home.magic.FallbackListener;

public final class HomeInstallListener implements FallbackListener, InstallStatusListener {

    public final WishwareActivity activity;

    public HomeInstallListener(WishwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void notifyLaunch(String packageName,
                             String activityName,
                             Intent launchIntent) {
        // The package and activity names travel in the task's `requestId` and `extra` slots.
        activity.runOnUiThread(
                new BackgroundTask(this, packageName, activityName, launchIntent, 2));
    }

    @Override
    public void notifyFailed(String statusKey) {
        Log.i("Wishware", "HOME_INSTALLER " + statusKey);
    }

    @Override
    public void notifyDone(String packageName) {
        Log.w("Wishware", "HOME_UNEXPECTED_INSTALL_PERMISSION " + packageName);
    }

}
