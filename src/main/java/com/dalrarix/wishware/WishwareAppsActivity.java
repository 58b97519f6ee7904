/*
 * Screen that lists apps. On each resume it logs the screen event and queues TaskRunnable(3) on
 * its own single-thread executor, which fills appsList or emptyView. The back button goes through
 * WishwareAppsClickListener code 0.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.EventQueue;
import app.dispatch.TaskRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WishwareAppsActivity extends Activity {
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public LinearLayout appsList;
	public TextView emptyView;

	@Override public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_apps); appsList = findViewById(R.id.apps_list); emptyView = findViewById(R.id.apps_empty); findViewById(R.id.apps_back).setOnClickListener(new WishwareAppsClickListener(this, 0)); }
	/**
	 * Runs on every resume, so coming back to the screen reloads the list; the single thread keeps
	 * overlapping loads in order.
	 */
	@Override public final void onResume() { super.onResume(); EventQueue.getInstance().trackEvent("screen.presented", "apps"); executor.execute(new TaskRunnable(this, 3)); }
	/**
	 * Interrupts any running load so it does not outlive the activity.
	 */
	@Override public final void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
}
