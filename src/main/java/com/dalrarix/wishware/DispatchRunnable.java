/*
 * A multipurpose runnable whose mode decides how target, payload and extra are cast. Mode 0 shows
 * a failed mana fetch, mode 1 applies a finished chat reply, mode 2 reads a process's output, mode
 * 3 forwards to MainActivity.refreshRows, and any other mode relabels MainActivity rows. requestId
 * is a sequence number in modes 0 and 1, the limit for readLimited in mode 2, and a row count in
 * the last mode. The second constructor fixes mode 2.
 */
package com.dalrarix.wishware;

import android.widget.TextView;

import app.assets.ChatOutputSink;
import app.claw.FloofClawRunner;
import app.alvilia.AlviliaClient;
import chat.ChatMessage;

import com.dalrarix.wishware.terminal.MainActivity;

import java.io.IOException;
import java.io.Serializable;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int requestId;
    public final Object payload;
    public final Object extra;

    public DispatchRunnable(Object target, int requestId, Serializable payload, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ChatActivity chatActivity = (ChatActivity) this.target;
                IOException error = (IOException) this.payload;
                AlviliaClient client = (AlviliaClient) this.extra;
                // As in ChatManaBalanceUpdater, an error from an older mana request, or one that
                // arrives while the activity is closing, is ignored.
                if (this.requestId == chatActivity.manaSeq && !chatActivity.isFinishing() && !chatActivity.isDestroyed()) {
                    // needsSignIn is set for an expired sign-in or when the client lacks a valid
                    // key. The label asks for sign-in only in the expired case, and any other
                    // IOException shows the unavailable text.
                    boolean authError = AlviliaClient.isSignInExpired(error);
                    chatActivity.needsSignIn = authError || !client.hasValidKey();
                    chatActivity.manaBalance.setText(authError ? R.string.home_mana_sign_in : R.string.home_mana_unavailable);
                }
                return;
            }
            case 1: {
                ChatOutputSink sink = (ChatOutputSink) this.target;
                String streamId = (String) this.payload;
                String reply = (String) this.extra;
                ChatActivity chatActivity = (ChatActivity) sink.activity;
                // Only a reply for the current stream with a still pending message is applied. The
                // queued flush is cancelled first so it cannot run after the reply.
                if (this.requestId == chatActivity.requestSeq && chatActivity.pendingReply != null) {
                    chatActivity.mainHandler.removeCallbacks(chatActivity.clearPendingRunnable);
                    synchronized (chatActivity.lock) {
                        // The buffer and the flag are reset under the shared lock, so code that
                        // holds the same lock never sees them half-reset.
                        chatActivity.streamBuffer.setLength(0);
                        chatActivity.voiceFlushed = false;
                    }
                    // A reply for a different stream than the pending one is rejected
                    if (!chatActivity.pendingReply.deliveryId.isEmpty() && !chatActivity.pendingReply.deliveryId.equals(streamId)) {
                        chatActivity.handleRequestFailure(this.requestId, "FLOOFCLAW_STREAM_MISMATCH");
                    } else {
                        // Reached when deliveryId is empty or equals streamId. The stream id is
                        // then stored on the message, so an empty deliveryId accepts the first
                        // stream that completes.
                        ChatMessage message = chatActivity.pendingReply;
                        String messageId = message.requestId;
                        message.state = 4;
                        message.deliveryId = streamId;
                        // The same state 4 is set on the message object and, through
                        // setOutboundState, by its request id.
                        chatActivity.setOutboundState(4, messageId);
                        // A reply that isUsableText rejects is stored as an empty string instead
                        // of the raw text.
                        if (!ChatActivity.isUsableText(reply)) {
                            reply = "";
                        }
                        chatActivity.pendingReply.text = reply;
                        // Clearing pendingReply ends the stream, so a late duplicate reply fails
                        // the null check above.
                        chatActivity.pendingReply = null;
                        chatActivity.activeClient = null;
                        chatActivity.refreshList(false);
                        chatActivity.setSending(false);
                        // messageId was captured before pendingReply was cleared, so the build
                        // check still gets the request id.
                        chatActivity.saveTranscript();
                        chatActivity.handleDelivery(messageId);
                    }
                }
                return;
            }
            case 2: {
                byte[][] output = (byte[][]) this.target;
                Process process = (Process) this.payload;
                IOException[] errors = (IOException[]) this.extra;
                try {
                    // run can't return a value or throw a checked exception, so one-element arrays
                    // carry the bytes or the IOException back to the code that created them.
                    output[0] = FloofClawRunner.readLimited(process.getInputStream(), this.requestId);
                } catch (IOException e) {
                    errors[0] = e;
                }
                return;
            }
            case 3:
                MainActivity.refreshRows((MainActivity) this.target, this.requestId, (String[]) this.payload, (String[]) this.extra);
                return;
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                String[] keys = (String[]) this.payload;
                CharSequence[] labels = (CharSequence[]) this.extra;
                // Iterates over requestId rows but stops at rowCount. Example: with requestId 5
                // and rowCount 3, only rows 0 to 2 are relabelled.
                for (int i = 0; i < this.requestId; i++) {
                    if (i >= mainActivity.rowCount) {
                        return;
                    }
                    TextView view = mainActivity.rowViews[i];
                    if (view != null) {
                        // Only update rows whose key still matches
                        String key = keys[i];
                        // A null key never matches, so that row keeps its old label.
                        if (key != null && key.equals(mainActivity.rowKeys[i])) {
                            view.setText(labels[i]);
                        }
                    }
                }
                return;
            }
        }
    }

    public DispatchRunnable(byte[][] output, Process process, int limit, IOException[] errors) {
        this.mode = 2;
        this.target = output;
        this.payload = process;
        this.requestId = limit;
        this.extra = errors;
    }
}
