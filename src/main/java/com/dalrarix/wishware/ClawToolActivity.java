/*
 * Hosts a WebView that shows one of three tool pages (pulse, tokenwatch or runflow) served through
 * a LoopbackServer, with tabs that switch between them. onCreate wires the views and click
 * listeners, picks the tool from the "claw_tool" intent extra, shows the loading state and hands
 * start-up work to a single-threaded executor. onNewIntent repeats the tool choice for a new
 * intent. Pages load only once toolClient is non-null, and onDestroy tears down the client, the
 * executor and the WebView together.
 */
package com.dalrarix.wishware;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.claw.MessageLogger;
import app.claw.LoopbackServer;
import app.dispatch.NamedThreadFactory;
import app.dispatch.WishwareHelpers;

public final class ClawToolActivity extends Activity implements MessageLogger {

	/**
	 * One background thread, so tasks submitted here run one at a time in submission order;
	 * shutdownNow in onDestroy interrupts whatever is running.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor(
		new NamedThreadFactory(5));
	public WebView webView;
	public TextView stateText;
	public ProgressBar progressBar;
	public TextView failureText;
	/**
	 * Volatile because it is written on the main thread and may be read from the executor thread;
	 * showFailure checks it to skip UI updates after teardown.
	 */
	public volatile boolean destroyed;
	public LoopbackServer toolClient;
	/**
	 * After selectTool runs it always holds "pulse", "tokenwatch" or "runflow", and it is passed
	 * to LoopbackServer.urlFor to build the page URL.
	 */
	public String selectedTool = "pulse";

	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_claw_tool);
		webView = findViewById(R.id.claw_tool_webview);
		stateText = findViewById(R.id.claw_tool_state);
		failureText = findViewById(R.id.claw_tool_failure);
		progressBar = findViewById(R.id.claw_tool_progress);
		configureWebView(webView);
		findViewById(R.id.nav_home).setOnClickListener(
			new ClawToolClickListener(this, 1));
		findViewById(R.id.nav_chat).setOnClickListener(
			new ClawToolClickListener(this, 2));
		findViewById(R.id.nav_settings).setOnClickListener(
			new ClawToolClickListener(this, 3));
		findViewById(R.id.claw_overview_tab).setOnClickListener(
			new ClawToolClickListener(this, 4));
		findViewById(R.id.claw_pulse_tab).setOnClickListener(
			new ClawToolClickListener(this, 5));
		findViewById(R.id.claw_tokenwatch_tab).setOnClickListener(
			new ClawToolClickListener(this, 6));
		findViewById(R.id.claw_runflow_tab).setOnClickListener(
			new ClawToolClickListener(this, 7));
		findViewById(R.id.claw_config_tab).setOnClickListener(
			new ClawToolClickListener(this, 8));
		findViewById(R.id.claw_tool_refresh).setOnClickListener(
			new ClawToolClickListener(this, 0));
		Intent currentIntent = getIntent();
		String initialTool = currentIntent == null ? null : currentIntent.getStringExtra("claw_tool");
		// Passing load=true changes nothing extra here, since toolClient is still null during
		// onCreate; only the title, help text and tab highlight are set.
		selectTool(!"runflow".equals(initialTool) && !"tokenwatch".equals(initialTool)
			? "pulse" : initialTool, true);
		showLoading();
		executor.execute(new ClawToolTask(this, 0));
	}

	@Override public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		String tool = intent == null ? null : intent.getStringExtra("claw_tool");
		selectTool(!"runflow".equals(tool) && !"tokenwatch".equals(tool)
			? "pulse" : tool, true);
	}

	@Override public final void onDestroy() {
		// Set first so that showFailure calls arriving after this point return without touching
		// views.
		destroyed = true;
		LoopbackServer client = toolClient;
		// Cleared before closing, so loadSelectedToolShell, which reads the field once, sees null
		// rather than a closed client.
		toolClient = null;
		if (client != null) client.close();
		executor.shutdownNow();
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.destroy();
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView view) {
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(false);
		settings.setDatabaseEnabled(false);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSupportMultipleWindows(false);
		// CookieManager is process-wide, so this turns cookies off for every WebView in the app,
		// not just this one.
		CookieManager.getInstance().setAcceptCookie(false);
		CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
		view.setWebViewClient(new ClawToolWebClient(this));
	}

	/**
	 * Sets the title, help text and tab highlight from the normalized tool; for example
	 * "tokenwatch" selects claw_tokenwatch_title and claw_tokenwatch_help and highlights only the
	 * tokenwatch tab.
	 */
	public final void selectTool(String tool, boolean load) {
		// Anything other than runflow or tokenwatch falls back to pulse.
		selectedTool = !"runflow".equals(tool) && !"tokenwatch".equals(tool) ? "pulse" : tool;
		boolean runflow = "runflow".equals(selectedTool);
		boolean tokenwatch = "tokenwatch".equals(selectedTool);
		int title = runflow ? R.string.claw_runflow_title
			: tokenwatch ? R.string.claw_tokenwatch_title : R.string.claw_pulse_title;
		int help = runflow ? R.string.claw_runflow_help
			: tokenwatch ? R.string.claw_tokenwatch_help : R.string.claw_pulse_help;
		((TextView) findViewById(R.id.claw_tool_title)).setText(title);
		((TextView) findViewById(R.id.claw_tool_help)).setText(help);
		findViewById(R.id.claw_pulse_tab).setSelected(!runflow && !tokenwatch);
		findViewById(R.id.claw_tokenwatch_tab).setSelected(tokenwatch);
		findViewById(R.id.claw_runflow_tab).setSelected(runflow);
		// Reloads only when asked and a client exists; otherwise the new selection takes effect on
		// the next loadSelectedToolShell call.
		if (load && toolClient != null) loadSelectedToolShell();
	}

	public final void loadSelectedToolShell() {
		LoopbackServer client = toolClient;
		if (client == null) return;
		showLoading();
		String url = client.urlFor(selectedTool);
		// Extends an existing query string instead of starting a second one: "…/pulse" becomes
		// "…/pulse?refresh=…", while "…?a=1" becomes "…?a=1&refresh=…".
		String separator = url.contains("?") ? "&" : "?";
		// elapsedRealtime gives each load a URL that differs from the previous one, even when the
		// same tool is reloaded.
		webView.loadUrl(url + separator + "refresh=" + SystemClock.elapsedRealtime());
	}

	public final void showFailure(String state) {
		if (destroyed) return;
		progressBar.setVisibility(View.GONE);
		stateText.setText(state);
		// The failure panel repeats the state text and adds the refresh string below it.
		failureText.setText(state + "\n\n" + getString(R.string.claw_tool_refresh));
		failureText.setVisibility(View.VISIBLE);
	}

	@Override public final void onBackPressed() {
		// Does not call super, so Back never finishes this activity directly; navigation goes
		// through WishwareHelpers.openClaw instead.
		WishwareHelpers.openClaw(this);
	}

	public final void showLoading() {
		// failureText stays visible while loading, but it shows the loading string rather than an
		// earlier error.
		progressBar.setVisibility(View.VISIBLE);
		stateText.setText(R.string.claw_tool_loading);
		failureText.setText(R.string.claw_tool_loading);
		failureText.setVisibility(View.VISIBLE);
	}

}
