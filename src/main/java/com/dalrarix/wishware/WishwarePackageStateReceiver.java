/*
 * Keeps RuntimeDeployer's per-package uninstall records in step with installs: a real removal
 * records the time and an install clears the record. WishwareApplication registers it at runtime
 * for the added and removed actions.
 */
package com.dalrarix.wishware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.claw.RuntimeDeployer;

public final class WishwarePackageStateReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (!Intent.ACTION_PACKAGE_REMOVED.equals(action) && !Intent.ACTION_PACKAGE_ADDED.equals(action)) return;
		Uri data = intent.getData();
		// The package name is the scheme-specific part of the "package:" URI; a missing URI gives
		// "", which is ignored below.
		String packageName = data == null ? "" : data.getSchemeSpecificPart();
		if (packageName == null || packageName.isEmpty()) return;
		try {
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// A removal that is part of an update has EXTRA_REPLACING set and is not recorded
				// as an uninstall.
				if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					RuntimeDeployer.recordUninstall(
							context.getApplicationContext(),
							packageName,
							System.currentTimeMillis()
					);
				}
				return;
			}
			RuntimeDeployer.clearUninstall(context.getApplicationContext(), packageName);
		} catch (Exception e) {
			Log.w("Wishware", "WISHWARE_PACKAGE_STATE_RECORD_FAILED", e);
		}
	}
}
