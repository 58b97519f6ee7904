/*
 * Click listener for the chat screen whose mode, fixed at construction, picks one action: closing
 * the activity, starting login, opening the main, settings or account page, toggling voice
 * recording, or sending or cancelling a prompt. Every branch reads and writes state on the
 * ChatActivity it was built with.
 */
package com.dalrarix.wishware;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import app.analytics.EventQueue;

public final class Click implements View.OnClickListener {
    public final int mode;
    public final ChatActivity activity;
    public Click(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        int mode = this.mode;
        ChatActivity host = this.activity;
        switch (mode) {
            case 0:
        host.finish();
            break;
            case 1:
        com.dalrarix.wishware.alvilia.AlviliaLoginActivity.startLogin(host);
            break;
            case 2:
        app.dispatch.WishwareHelpers.openMain(host);
            break;
            case 3:
        app.dispatch.WishwareHelpers.openSettings(host);
            break;
            case 4: {
        voice.VoiceRecorder session = host.voiceSession;
        ChatActivity activityRef = session.activity;
        int voiceState = session.state;
        // Voice states 3 and 4 ignore the tap, and state 2 stops the running recording. Otherwise
        // recording needs a non-blank groq_api_key and microphone permission, and the first one
        // missing is handled in that order.
        if (voiceState != 3 && voiceState != 4) {
            if (voiceState == 2) {
                session.stopRecording();
            } else if (session.prefs.prefs.getString("groq_api_key", "").trim().isEmpty()) {
                session.chatBridge.showVoiceKeyDialog();
            } else if (activityRef.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                EventQueue.getInstance().trackEvent("permission.requested", "microphone");
                // The permission answer goes to the activity's onRequestPermissionsResult with
                // request code 141, so no recording is started from this tap.
                activityRef.requestPermissions(
                        new String[] { Manifest.permission.RECORD_AUDIO },
                        141);
            } else {
                session.startRecording();
            }
        }
            break;
            }
            case 5:
        // When not sending, the tap submits only while gatewayState is 2. When sending, it cancels
        // the reply in flight.
        if (!host.sending) {
            if (host.gatewayState != 2) {
                host.showGatewayRequiredDialog();
            } else {
                host.sendPrompt();
            }
        } else {
            EventQueue.getInstance().trackEvent("nix.prompt.cancelled", "true");
            host.requestSeq += 1;
            host.mainHandler.removeCallbacks(host.clearPendingRunnable);
            // The buffer reset and the voiceFlushed flag change together under host.lock, so code
            // holding that lock never sees one changed without the other.
            synchronized (host.lock) {
                host.streamBuffer.setLength(0);
                host.voiceFlushed = false;
            }
            chat.ChatSession session = host.activeClient;
            if (session != null) {
                session.acknowledge();
                host.activeClient = null;
            }
            chat.ChatMessage pending = host.pendingReply;
            if (pending != null) {
                pending.state = 6;
                pending.text = host.getString(R.string.chat_reply_stopped);
                // This line writes through host.pendingReply, so it must run before that field is
                // set to null two lines below.
                host.pendingReply.action = 1;
                host.setOutboundState(5, pending.requestId);
                host.pendingReply = null;
                host.saveTranscript();
            }
            host.setSending(false);
            host.refreshList(false);
        }
            break;
            default:
        if (host.shouldShowInlineAction) {
            app.dispatch.WishwareHelpers.openAccountPage(host);
        } else {
            app.dispatch.WishwareHelpers.openMain(host);
        }
            break;
        }
    }
}
