/*
 * Mirrors page loading in the tool screen's progress, state and failure views, and decides which
 * navigations stay in the WebView. A main-frame error or HTTP error sets a flag, so the finished
 * page does not replace the failure with the ready text. Every finished load also queues a
 * background status check. Navigation to the local tool server stays inside and switches the
 * selected tool by path, while web links need confirmation before they open outside.
 */
package com.dalrarix.wishware;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.claw.LoopbackServer;

public final class ClawToolWebClient extends WebViewClient {
    public final ClawToolActivity activity;
    /**
     * Set by main-frame errors and reset at the start of each page, so it covers only the current
     * load.
     */
    private boolean mainFrameFailed;

    public ClawToolWebClient(ClawToolActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.mainFrameFailed = false;
        this.activity.showLoading();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        ClawToolActivity clawToolActivity = this.activity;
        clawToolActivity.progressBar.setVisibility(View.GONE);
        // Progress is hidden either way, but a failed page does not get the ready text.
        if (!this.mainFrameFailed) {
            clawToolActivity.failureText.setVisibility(View.GONE);
            clawToolActivity.stateText.setText(R.string.claw_tool_ready);
        }
        clawToolActivity.executor.execute(new ClawToolTask(clawToolActivity, 2));
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only the main document marks the page as failed.
        if (request.isForMainFrame()) {
            this.mainFrameFailed = true;
            ClawToolActivity clawToolActivity = this.activity;
            clawToolActivity.showFailure(clawToolActivity.getString(R.string.claw_tool_host_failed, error.getDescription()));
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) {
            this.mainFrameFailed = true;
            // Only the status code is shown, so a 404 response gives "HTTP 404".
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP ");
            sb.append(response.getStatusCode());
            ClawToolActivity clawToolActivity = this.activity;
            clawToolActivity.showFailure(clawToolActivity.getString(R.string.claw_tool_host_failed, sb.toString()));
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(request.getUrl());
    }

    /**
     * The older string-based callback takes the same route as the request-based one.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(Uri.parse(url));
    }

    public final boolean handleUri(Uri uri) {
        // Returning false lets the WebView load the URL and true blocks it; about: URLs always
        // load.
        if ("about".equals(uri.getScheme())) {
            return false;
        }
        ClawToolActivity clawToolActivity = this.activity;
        LoopbackServer server = clawToolActivity.toolClient;
        // Until the server exists, no URL counts as local, so even loopback links go to the
        // confirmation dialog.
        if (server != null) {
            Uri baseUri = Uri.parse(server.baseUrl());
            // Pages served by the local tool server stay inside the WebView.
            if ("http".equals(uri.getScheme())
                    && "127.0.0.1".equals(uri.getHost())
                    && uri.getPort() == baseUri.getPort()) {
                String path = uri.getPath();
                if (path != null && path.startsWith("/runtime_flow/")) {
                    clawToolActivity.selectTool("runflow", false);
                    return false;
                }
                if (path != null && path.startsWith("/tokenwatch/")) {
                    clawToolActivity.selectTool("tokenwatch", false);
                    return false;
                }
                if (path != null && path.startsWith("/pulse/")) {
                    clawToolActivity.selectTool("pulse", false);
                    return false;
                }
                // Other local paths load without changing the selected tool.
                return false;
            }
        }
        // Web URLs outside the tool server are blocked here and offered in a confirmation dialog
        // that opens them through DialogClickListener kind 1; other schemes are blocked without a
        // prompt.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            new AlertDialog.Builder(clawToolActivity)
                    .setTitle(R.string.claw_external_title)
                    .setMessage(clawToolActivity.getString(R.string.claw_external_message, uri.toString()))
                    .setNegativeButton(R.string.claw_external_cancel, null)
                    .setPositiveButton(R.string.claw_external_open, new DialogClickListener(clawToolActivity, uri, 1))
                    .show();
            return true;
        }
        return true;
    }
}
