/*
 * Background step of a chat request chosen by index. Index 0 fetches the gateway status and posts
 * the result to the main handler as an ActivityDispatchTask. Any other index reports the request
 * as failed.
 */
package com.dalrarix.wishware;

public final class GatewayStatusTask implements Runnable {
    public final int index;
    public final ChatActivity activity;
    public final int requestId;

    public GatewayStatusTask(ChatActivity activity, int requestId, int index) {
        this.index = index;
        this.activity = activity;
        this.requestId = requestId;
    }
    @Override
    public void run() {
        int mode = index;
        int requestId = this.requestId;
        ChatActivity host = activity;
        switch (mode) {
            case 0:
                app.claw.ClawStatus result = null;
                try {
                    result = host.gatewayStatus.fetchStatus();
                } catch (java.io.IOException error) {
                    android.util.Log.w("Wishware", "CHAT_GATEWAY_STATUS_UNAVAILABLE", error);
                }

                // A failed fetch is only logged, so a null result is posted for the same request
                // id.
                host.mainHandler.post(new ActivityDispatchTask(host, requestId, result, 0));
                return;
            default:
        host.handleRequestFailure(requestId, "FLOOFCLAW_REPLY_TOO_LARGE");
                return;
        }
    }
}
