/*
 * Does one of two jobs for ClawConfigActivity off the UI thread, picked by mode, and posts the
 * outcome back with runOnUiThread. Mode 0 reads a snapshot of the config store. Any other mode
 * restarts a running gateway and waits for it to report the new state. A success posts an
 * ActivityDispatchTask and an IOException posts a ConfigErrorReporter.
 */
package com.dalrarix.wishware;

import java.io.IOException;

import app.claw.ClawStatus;
import app.claw.GatewayManager;
import app.claw.LifecycleAction;
import app.claw.NamedItemList;

public final class ClawConfigRunnable implements Runnable {
	public final ClawConfigActivity activity;
	public final int requestId;
	public final int mode;

	public ClawConfigRunnable(ClawConfigActivity activity, int requestId, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.requestId = requestId;
	}

	@Override
	public final void run() { ClawConfigActivity target = activity; int generation = requestId;
		switch (mode) {
			// Any IOException from snapshot goes to the UI thread as error code 0, not out of run.
			case 0: try { final NamedItemList config = target.configStore.snapshot(); target.runOnUiThread(new ActivityDispatchTask(target, generation, config, 4)); } catch (IOException e) { target.runOnUiThread(new ConfigErrorReporter(target, generation, e, 0)); } break;
			// The restart is refused with FLOOFCLAW_GATEWAY_NOT_RUNNING when the gateway is down.
			// awaitGatewayState receives the pid read before the restart together with the revision
			// sendCommand returned.
			default: try { final GatewayManager gateways = new GatewayManager(target, true); final ClawStatus expectation = gateways.fetchStatus(); if (!expectation.running) throw new IOException("FLOOFCLAW_GATEWAY_NOT_RUNNING"); final LifecycleAction action = LifecycleAction.RESTART; final long admission = ClawSupervisorService.sendCommand(target, action); final ClawStatus after = gateways.awaitGatewayState(action, expectation.pid, admission); target.runOnUiThread(new ActivityDispatchTask(target, generation, after, 5)); } catch (IOException e) { target.runOnUiThread(new ConfigErrorReporter(target, generation, e, 2)); }
		}
	}
}
