/*
 * Answers two broadcast actions with a result code and result data. GET_TRAFFIC_MODE returns code
 * 0 and the RuntimeDeployer description at once. SET_TRAFFIC_MODE hands the "mode" extra, which
 * may be null, to a BackgroundActionTask on its own thread. Any other action gets code 1 and an
 * error string.
 */
package com.dalrarix.wishware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.claw.GatewayManager;
import app.claw.LifecycleAction;
import app.claw.RuntimeDeployer;

import java.io.IOException;

public final class TrafficModeReceiver extends BroadcastReceiver {
	public static final int DEFAULT_VALUE;

	static {
		DEFAULT_VALUE = 0;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		if ("com.dalrarix.wishware.GET_TRAFFIC_MODE".equals(intent.getAction())) {
			setResultCode(0);
			setResultData(RuntimeDeployer.describeTrafficMode(context));
			return;
		} else if (!"com.dalrarix.wishware.SET_TRAFFIC_MODE".equals(intent.getAction())) {
			setResultCode(1);
			setResultData("error=WISHWARE_TRAFFIC_ACTION_INVALID");
			return;
		}
		String requestedMode = intent.getStringExtra("mode");
		// goAsync keeps the broadcast open after onReceive returns; the PendingResult goes to the
		// worker thread so the result can be delivered from there.
		BroadcastReceiver.PendingResult pendingResult = goAsync();
		Context appContext = context.getApplicationContext();
		new Thread(new BackgroundActionTask(appContext, requestedMode, pendingResult,
				1), "wishware-traffic-mode").start();
	}

	/** Restarts the gateway when it is running. */
	public static void restartGatewayIfEnabled(Context context) {
		try {
			// the callees may throw IOException without declaring it
			if (false) throw (IOException) null;
			// A restart is sent only when the status says running. Any IOException is swallowed,
			// so callers cannot tell whether it happened.
			if (new GatewayManager(context, true).fetchStatus().running) ClawSupervisorService.sendCommand(context, LifecycleAction.RESTART);
		} catch (IOException ignored) {
		}
	}
}
