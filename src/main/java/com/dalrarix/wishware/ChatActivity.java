/*
 * Runs a chat screen whose transcript lives in items, is capped at 48 messages and is stored as
 * JSON in SharedPreferences together with a session id and a delivery cursor. Sending a prompt
 * adds a user message and a pending reply that share one request id. The work is then handed to a
 * single-thread work executor along with a fresh requestSeq value, so handleRequestFailure ignores
 * calls carrying an older value. Streamed text builds up in streamBuffer under lock, and
 * flushStream appends it to pendingReply on the main thread. onResume checks the gateway, attaches
 * file observers and opens the delivery session; onStop detaches its stream, and onDestroy bumps
 * the counters and shuts down every executor.
 */
package com.dalrarix.wishware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.EventQueue;
import app.assets.ChatOutputSink;
import chat.MessageAdapter;
import chat.ChatMessage;
import chat.ChatSession;
import chat.StateParsers;
import app.claw.GatewayManager;
import app.claw.RuntimeDeployer;
import com.dalrarix.wishware.voice.MicButtonView;
import com.dalrarix.wishware.voice.MicLevelView;
import app.config.AppPrefs;
import app.dispatch.ChatStream;
import app.dispatch.Validation;
import app.alvilia.AlviliaClient;
import voice.VoiceRecorder;
import app.ui.EditorActionListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatActivity extends Activity {
    /**
     * SharedPreferences file that holds the transcript, the session id and the delivery cursor.
     */
    private static final String PREFS = "wishware_chat";
    private static final String KEY_TRANSCRIPT = "transcript";
    private static final String SESSION_ID = "session_id";
    private static final String DELIVERY_CURSOR = "delivery_cursor";
    /**
     * Intent extra that is removed from both the launch Intent and any new Intent once it has been
     * read.
     */
    private static final String EXTRA_TEST_STREAM_BACKEND = "wishware_chat_test_backend";
    private static final String SESSION_PREFIX = "sess_wishware_";
    private static final String MESSAGE_PREFIX = "msg_wishware_";
    private static final String FIELD_REQUEST_ID = "request_id";
    private static final String FIELD_OUTBOUND_STATE = "outbound_state";
    private static final String FIELD_DELIVERY_ID = "delivery_id";
    /**
     * Cap on kept messages: trimTranscript removes the oldest ones first, and a restore reads only
     * the last 48 stored entries.
     */
    private static final int MAX_TRANSCRIPT = 48;
    private static final int VOICE_PERMISSION_REQUEST = 141;

    /**
     * Gateway states read by updateSendButton. CHECKING disables send, READY lets prompts go out,
     * and OFFLINE or CONFIG_REQUIRED turn send into the open-claw action with different hints.
     */
    private static final int GATEWAY_CHECKING = 1;
    private static final int GATEWAY_READY = 2;
    private static final int GATEWAY_OFFLINE = 3;
    private static final int GATEWAY_CONFIG_REQUIRED = 4;

    /**
     * Reply states. PENDING and STREAMING mean a reply is in flight; the other four are settled
     * and are always written by buildTranscriptJson.
     */
    private static final int STATE_USER = 1;
    private static final int STATE_ASSISTANT_PENDING = 2;
    private static final int STATE_ASSISTANT_STREAMING = 3;
    private static final int STATE_ASSISTANT_FINAL = 4;
    private static final int STATE_ASSISTANT_ERROR = 5;
    private static final int STATE_ASSISTANT_STOPPED = 6;

    /**
     * Actions attached to a message. Only RETRY_PROMPT lets retryReply act on a failed reply.
     */
    private static final int ACTION_NONE = 1;
    private static final int ACTION_OPEN_ALVILIA_SETUP = 2;
    private static final int ACTION_RETRY_PROMPT = 3;

    /**
     * Outbound state of a request, shared by its prompt and its reply. On restore, an in-flight
     * reply stays pending only when its state is ACCEPTED.
     */
    private static final int OUTBOUND_NONE = 1;
    private static final int OUTBOUND_QUEUED = 2;
    private static final int OUTBOUND_ACCEPTED = 3;
    private static final int OUTBOUND_COMPLETED = 4;
    private static final int OUTBOUND_FAILED = 5;

    /**
     * Changed through setSending so that the send button's label follows it; sendPrompt and
     * retryReply do nothing while it is true.
     */
    public boolean sending;
    public boolean needsSignIn;
    public boolean resumed;
    public boolean skipNextRefresh;
    public View buildFooter;
    public TextView buildPhraseView;
    public TextView buildTailView;
    public File logFile;
    public boolean tailEnabled;
    public boolean tailStarted;
    public ChatFileObserver memoryObserver;
    public ChatFileObserver logsObserver;
    public ChatFileObserver opsObserver;
    public float touchDownX;
    public float touchDownY;
    public ListView list;
    public MessageAdapter adapter;
    public EditText input;
    public TextView send;
    public TextView empty;
    public TextView manaBalance;
    public TextView voiceStatus;
    public MicButtonView mic;
    public MicLevelView micLevel;
    public VoiceRecorder voiceSession;
    public ChatMessage pendingReply;
    public ChatSession activeClient;
    public ChatSession gatewayClient;
    public GatewayManager gatewayStatus;
    /**
     * Counters stamped onto background tasks. handleRequestFailure drops a call whose seq no
     * longer equals requestSeq, onPause bumps gatewaySeq, and onDestroy bumps requestSeq and
     * manaSeq.
     */
    public int gatewaySeq;
    public boolean voiceFlushed;
    public int requestSeq;
    public int manaSeq;
    /**
     * Every view change in this class runs on the main thread; callbacks posted here are all
     * removed in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs requests, gateway checks, tail refreshes and delivery work one at a
     * time in the order they were submitted.
     */
    public final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate thread for balance lookups and the post-failure mana check, so they never wait
     * behind a chat request.
     */
    public final ExecutorService manaExecutor = Executors.newSingleThreadExecutor();
    public final ArrayList<ChatMessage> items = new ArrayList<>();
    /**
     * Guards streamBuffer and voiceFlushed; every reset of those two in this class happens while
     * holding it.
     */
    public final Object lock = new Object();
    public final StringBuilder streamBuffer = new StringBuilder();
    public final ChatBuildTask clearPendingRunnable = new ChatBuildTask(this, 2);
    public int gatewayState = GATEWAY_CHECKING;
    public String sessionId = "";
    public String lastDeliveryId = "";
    public String lastBuildPhrase = "";
    public final Random random = new Random();
    public final ChatBuildTask buildPhraseRotator = new ChatBuildTask(this, 3);
    /**
     * When true, refreshList scrolls to the newest message even if the caller passed scrollDown as
     * false.
     */
    public boolean autoScroll = true;
    public boolean shouldShowInlineAction;

    /**
     * A code is shown only if it is 3 to 80 characters of uppercase letters, digits or
     * underscores; null or anything else, such as "mic busy", is replaced by the fixed default
     * code.
     */
    public static void showVoiceFailure(ChatActivity activity, String code) {
        activity.voiceStatus.setText(activity.getString(R.string.chat_voice_failure,
                code == null || !code.matches("[A-Z0-9_]{3,80}") ? "WHISPER_INPUT_FAILED" : code));
        activity.voiceStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the detail trimmed and cut to 240 characters, so 300 characters of text keep their
     * first 240. Null or blank input gives a fixed failure code, so the result is never empty.
     */
    public static String truncateDetail(String detail) {
        if (detail != null && !detail.trim().isEmpty()) {
            String trimmed = detail.trim();
            return trimmed.length() > 240 ? trimmed.substring(0, 240) : trimmed;
        }
        return "FLOOFCLAW_CHAT_FAILED";
    }

    // A usable reply is non-blank and at most 12000 characters, the transcript's limit.
    public static boolean isUsableText(String text) {
        return text != null && !text.trim().isEmpty() && text.length() <= 12000;
    }

    /**
     * Accepts 1 to 127 characters drawn from letters, digits, dot, underscore, colon and hyphen;
     * the + in the pattern rejects an empty string. A generated id such as the message prefix plus
     * 32 hex digits is 45 characters long and passes.
     */
    public static boolean isSafeId(String value) {
        return value != null && value.length() <= 127 && value.matches("[A-Za-z0-9._:-]+");
    }

    /**
     * Compares raw screen coordinates with the view's rectangle on screen; Rect.contains treats
     * the right and bottom edges as outside.
     */
    public static boolean isTouchInside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = view.getWidth() + left;
        int bottom = view.getHeight() + location[1];
        return new Rect(left, top, right, bottom).contains((int) event.getRawX(), (int) event.getRawY());
    }

    // Persists the transcript together with the new delivery cursor, then hands the cursor to the session.
    public final void saveDeliveryCursor(String deliveryId) {
        // An id that fails isSafeId becomes empty, which turns the rest of the call into a no-op.
        if (!isSafeId(deliveryId)) {
            deliveryId = "";
        }
        if (!deliveryId.isEmpty()) {
            JSONArray transcript = buildTranscriptJson();
            // commit() writes synchronously and reports success, so the session only receives the
            // cursor once both the transcript and the cursor are stored; a failed write leaves the
            // session's cursor unchanged.
            if (getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_TRANSCRIPT, transcript.toString())
                    .putString(DELIVERY_CURSOR, deliveryId).commit()) {
                ChatSession deliveryClient = gatewayClient;
                if (deliveryClient != null) {
                    Validation.requireIdentifier(deliveryClient.sessionId, "session_id");
                    String cursor = Validation.requireIdentifier(deliveryId, "after_delivery_id");
                    // afterDeliveryId is written under the session's own lock, the same lock
                    // onResume and onStop take to change that session.
                    synchronized (deliveryClient.lock) {
                        deliveryClient.afterDeliveryId = cursor;
                    }
                }
            }
        }
    }

    /**
     * Changes only the first error reply carrying this request id, giving it the failure text and
     * the retry action, then saves and redraws. requestId must be non-null because equals is
     * called on it.
     */
    public final void markRetryFailed(String requestId) {
        for (ChatMessage item : items) {
            if (!requestId.equals(item.requestId) || item.state != STATE_ASSISTANT_ERROR) {
                continue;
            }
            item.text = getString(R.string.chat_reply_failed_once);
            item.action = ACTION_RETRY_PROMPT;
            saveTranscript();
            refreshList(false);
            break;
        }
    }

    /**
     * A touch counts as a tap when it moves less than 12 px on both axes between down and up. A
     * tap outside the input, mic, level meter and send button while the input has focus hides the
     * keyboard. Every event is still passed to super, so the tapped view gets it too.
     */
    @Override public final boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean tap = Math.abs(event.getRawX() - touchDownX) < 12.0F
                    && Math.abs(event.getRawY() - touchDownY) < 12.0F;
            if (tap && input.hasFocus() && !isTouchInside(input, event)
                    && !isTouchInside(mic, event) && !isTouchInside(micLevel, event)
                    && !isTouchInside(send, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Acts only for the current request while a reply is pending; a call carrying an older seq, or
     * one arriving after pendingReply has been cleared, changes nothing.
     */
    public final void handleRequestFailure(int seq, String detail) {
        if (seq == requestSeq && pendingReply != null) {
            // Removes any queued clearPendingRunnable so it cannot run after this reply has been
            // settled as an error.
            mainHandler.removeCallbacks(clearPendingRunnable);
            synchronized (lock) {
                // Throws away buffered stream text so a later flushStream has nothing left to
                // append.
                streamBuffer.setLength(0);
                voiceFlushed = false;
            }
            ChatMessage reply = pendingReply;
            reply.state = STATE_ASSISTANT_ERROR;
            // Read before setOutboundState below overwrites it with FAILED.
            boolean wasAccepted = reply.outboundState == OUTBOUND_ACCEPTED;
            reply.detail = truncateDetail(detail);
            // The detail is compared after truncateDetail, so " PROVIDER_ERROR " with spaces still
            // matches; a request that was never accepted always takes the plain retry path.
            boolean checkMana = wasAccepted && "PROVIDER_ERROR".equals(pendingReply.detail);
            pendingReply.text = getString(checkMana ? R.string.chat_reply_checking_mana
                    : R.string.chat_reply_failed_once);
            // The analytics payload is cut to 120 characters, shorter than the 240 kept on the
            // message.
            EventQueue.getInstance().trackEvent("nix.prompt.failed",
                    pendingReply.detail.length() > 120 ? pendingReply.detail.substring(0, 120) : pendingReply.detail);
            // On the mana-check path the reply gets no retry action; the background task or
            // markRetryFailed decides later.
            reply.action = checkMana ? ACTION_NONE : ACTION_RETRY_PROMPT;
            String requestId = reply.requestId;
            String failedDetail = reply.detail;
            setOutboundState(OUTBOUND_FAILED, requestId);
            // The client is captured before both fields are cleared, so it is acknowledged even
            // though the activity no longer points at it.
            ChatSession client = activeClient;
            pendingReply = null;
            activeClient = null;
            if (client != null) {
                client.acknowledge();
            }
            saveTranscript();
            setSending(false);
            refreshList(false);
            // The mana check needs request and session ids that pass isSafeId. If either fails, or
            // the executor refuses the task (as it does after shutdownNow in onDestroy), the reply
            // reverts to a retryable failure.
            if (checkMana) {
                String session = sessionId;
                if (isSafeId(requestId) && isSafeId(session)) {
                    try {
                        manaExecutor.execute(new BackgroundTask(this, requestId, failedDetail, session, 0));
                        return;
                    } catch (RejectedExecutionException e) {
                        markRetryFailed(requestId);
                        return;
                    }
                }
                markRetryFailed(requestId);
            }
        }
    }

    /**
     * Runs on the main thread. It takes the buffered text, marks the reply STREAMING and appends
     * to it, but only while sending with a reply pending; otherwise the chunk is dropped.
     */
    public final void flushStream() {
        String chunk;
        // Swap the buffer out under the lock, so a writer on another thread either lands in this
        // chunk or in the next one. Resetting voiceFlushed lets the next chunk post a new flush.
        synchronized (lock) {
            chunk = streamBuffer.toString();
            streamBuffer.setLength(0);
            voiceFlushed = false;
        }
        if (!chunk.isEmpty()) {
            ChatMessage reply = pendingReply;
            if (reply != null && sending) {
                reply.state = STATE_ASSISTANT_STREAMING;
                pendingReply.text = pendingReply.text + chunk;
                refreshList(false);
            }
        }
    }

    /**
     * Updates every message with this request id. A prompt and its reply share the id, so both
     * change together; a null or empty id is a no-op.
     */
    public final void setOutboundState(int outboundState, String requestId) {
        if (requestId != null && !requestId.isEmpty()) {
            for (ChatMessage item : items) {
                if (requestId.equals(item.requestId)) {
                    item.outboundState = outboundState;
                }
            }
        }
    }

    /**
     * Uses apply(), which writes in the background, unlike the synchronous commit in
     * saveDeliveryCursor.
     */
    public final void saveTranscript() {
        JSONArray out = buildTranscriptJson();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_TRANSCRIPT, out.toString()).apply();
    }

    /**
     * Does nothing while paused. A task refused by an executor that has been shut down is dropped
     * without notice.
     */
    public final void scheduleTailRefresh() {
        if (!resumed) return;
        try { workExecutor.execute(new ChatBuildTask(this, 0)); }
        catch (RejectedExecutionException ignored) { }
    }

    /**
     * Reads at most the last 2048 bytes of the log: a 5000-byte file is read from offset 2952.
     * Control characters and DEL become spaces, and only the last 160 characters are kept. A read
     * that is empty, fails or yields nothing leaves the previous text on screen.
     */
    public final void refreshTailPreview() {
        if (!resumed || !tailEnabled) return;
        File log = logFile;
        String line = "";
        if (log != null && log.isFile()) {
            try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
                long length = file.length();
                if (length > 0) {
                    int read = (int) Math.min(length, 2048);
                    byte[] tail = new byte[read];
                    file.seek(length - read);
                    file.readFully(tail);
                    // A multibyte character cut at the start of the 2048-byte window decodes as a
                    // replacement character rather than failing.
                    String raw = new String(tail, StandardCharsets.UTF_8);
                    StringBuilder clean = new StringBuilder(raw.length());
                    for (int index = 0; index < raw.length(); index++) {
                        char value = raw.charAt(index);
                        clean.append(value < 0x20 || value == 0x7F ? ' ' : value);
                    }
                    line = clean.toString().trim();
                    if (line.length() > 160) {
                        line = line.substring(line.length() - 160);
                    }
                }
            } catch (IOException ignored) {
                // Diagnostic display remains absent on read failure.
            }
        }
        if (!line.isEmpty()) buildTailView.setText(line);
    }

    public final void refreshManaBalance() {
        // Each call takes a new seq that is handed to the lookup task.
        int seq = ++manaSeq;
        manaBalance.setVisibility(View.VISIBLE);
        AlviliaClient client = new AlviliaClient(this);
        // Without a valid key there is no lookup: needsSignIn is set and the sign-in prompt is
        // shown instead.
        if (!client.hasValidKey()) {
            needsSignIn = true;
            manaBalance.setText(R.string.home_mana_sign_in);
            return;
        }
        manaBalance.setText(R.string.home_mana_loading);
        try {
            manaExecutor.execute(new ActivityDispatchTask(this, client, seq, 1));
        } catch (RejectedExecutionException ignored) { }
    }

    // Re-render the list; scroll to the latest message when scrollDown is set
    // or the user has not scrolled away from the bottom.
    public final void refreshList(boolean scrollDown) {
        // Whether to scroll is decided before the adapter refresh.
        boolean stick = scrollDown || autoScroll;
        adapter.notifyDataSetChanged();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (stick && !items.isEmpty()) {
            // Posted to the list instead of run now, so it runs after the current main-thread
            // work, once the list has taken up the changed data.
            list.post(new ChatBuildTask(this, 1));
        }
    }

    public final void updateSendButton() {
        // While sending, send becomes a stop button whatever the gateway state is, and the input
        // hint is left as it was.
        if (sending) {
            send.setEnabled(true);
            send.setText(R.string.chat_stop);
            send.setContentDescription(getString(R.string.chat_stop_description));
        } else if (gatewayState == GATEWAY_CHECKING) {
            send.setEnabled(false);
            send.setText(R.string.chat_gateway_checking);
            send.setContentDescription(getString(R.string.chat_gateway_checking_description));
            input.setHint(R.string.chat_gateway_checking_hint);
        } else if (gatewayState == GATEWAY_READY) {
            send.setEnabled(true);
            send.setText(R.string.chat_send);
            send.setContentDescription(getString(R.string.chat_send_description));
            input.setHint(R.string.chat_prompt_hint);
        } else {
            send.setEnabled(true);
            send.setText(R.string.chat_open_claw);
            send.setContentDescription(getString(R.string.chat_open_claw_description));
            input.setHint(gatewayState == GATEWAY_OFFLINE
                    ? R.string.chat_gateway_stopped_hint
                    : R.string.chat_gateway_attention_hint);
        }
    }

    // Resends the prompt behind a failed reply; a provider error starts a new exchange instead.
    public final void retryReply(ChatMessage failed) {
        // If the gateway is not READY the request falls through to showGatewayRequiredDialog,
        // which itself shows nothing while the state is CHECKING.
        if (!sending && failed != null && failed.action == ACTION_RETRY_PROMPT && isSafeId(failed.requestId)) {
            if (gatewayState == GATEWAY_READY) {
                String requestId = failed.requestId;
                ChatMessage prompt = null;
                // Finds the original user prompt through the request id it shares with the failed
                // reply.
                for (ChatMessage item : items) {
                    if (item.state == STATE_USER && requestId.equals(item.requestId)) {
                        prompt = item;
                        break;
                    }
                }
                if (prompt != null && !prompt.text.trim().isEmpty()) {
                    String text = prompt.text;
                    // After a provider error, the failed pair stays in the transcript without its
                    // retry action, and a new prompt and reply with a fresh id are appended. Any
                    // other failure reuses the failed reply in place under its old request id.
                    if ("PROVIDER_ERROR".equals(failed.detail)) {
                        failed.action = ACTION_NONE;
                        String clientId = MESSAGE_PREFIX + UUID.randomUUID().toString().replace("-", "");
                        items.add(new ChatMessage(STATE_USER, text, "", ACTION_NONE, "", clientId, OUTBOUND_QUEUED));
                        pendingReply = new ChatMessage(STATE_ASSISTANT_PENDING, "", "", ACTION_NONE, "", clientId,
                                OUTBOUND_QUEUED);
                        items.add(pendingReply);
                        trimTranscript();
                    } else {
                        failed.state = STATE_ASSISTANT_PENDING;
                        failed.text = "";
                        failed.detail = "";
                        failed.action = ACTION_NONE;
                        setOutboundState(OUTBOUND_QUEUED, failed.requestId);
                        pendingReply = failed;
                    }
                    activeClient = gatewayClient;
                    setSending(true);
                    saveTranscript();
                    refreshList(true);
                    // The counter moves after the UI update; results tagged with the previous
                    // value no longer match requestSeq.
                    int seq = ++requestSeq;
                    synchronized (lock) {
                        streamBuffer.setLength(0);
                        voiceFlushed = false;
                    }
                    ChatSession client = activeClient;
                    String replyId = pendingReply.requestId;
                    workExecutor.execute(new ChatRequestTask(this, client, replyId, text, seq, 1));
                }
                return;
            }
            showGatewayRequiredDialog();
        }
    }

    /**
     * Runs only while resumed. It picks a random phrase and draws once more if it matches the last
     * one, so with two phrases a repeat still happens with chance 1/2 × 1/2 = 1/4. It then
     * schedules itself again in 3 s; onPause removes that callback.
     */
    public final void rotateBuildPhrase() {
        if (resumed && buildPhraseView != null) {
            String[] phrases = getResources().getStringArray(R.array.chat_build_magic);
            String phrase = phrases[random.nextInt(phrases.length)];
            if (phrase.equals(lastBuildPhrase) && phrases.length > 1) {
                phrase = phrases[random.nextInt(phrases.length)];
            }
            lastBuildPhrase = phrase;
            buildPhraseView.setText(phrase);
            mainHandler.postDelayed(buildPhraseRotator, 3000L);
        }
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_chat);
        list = findViewById(R.id.chat_conversation_list);
        input = findViewById(R.id.chat_prompt_input);
        send = findViewById(R.id.chat_send_button);
        getApplicationContext().getSharedPreferences("wishware_visual_effects", MODE_PRIVATE);
        empty = findViewById(R.id.chat_empty_prompt);
        manaBalance = findViewById(R.id.chat_mana_balance);
        voiceStatus = findViewById(R.id.chat_voice_status);
        mic = findViewById(R.id.chat_mic_button);
        micLevel = findViewById(R.id.chat_mic_level);

        // Build-progress footer.
        buildFooter = getLayoutInflater().inflate(R.layout.chat_build_footer, list, false);
        buildPhraseView = buildFooter.findViewById(R.id.chat_build_footer_phrase);
        buildTailView = buildFooter.findViewById(R.id.chat_build_footer_tail);
        buildFooter.setOnClickListener(new Click(this, 6));
        list.addFooterView(buildFooter, null, true);
        adapter = new MessageAdapter(this, items,
                new ChatActivityHolder(this), new ChatActivityHolder(this), new ChatActivityHolder(this));
        list.setAdapter(adapter);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setOnScrollListener(new ChatScrollListener(this));
        Intent launch = getIntent();
        if (launch != null) launch.getStringExtra(EXTRA_TEST_STREAM_BACKEND);
        if (launch != null) launch.removeExtra(EXTRA_TEST_STREAM_BACKEND);
        // A stored session id is reused only if it passes isSafeId. Otherwise a new one is
        // committed synchronously and the delivery cursor is removed with it, and a failed commit
        // throws and aborts creation.
        String storedSessionId = getSharedPreferences(PREFS, MODE_PRIVATE).getString(SESSION_ID, "");
        if (!isSafeId(storedSessionId)) {
            storedSessionId = SESSION_PREFIX + UUID.randomUUID().toString().replace("-", "");
            if (!getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(SESSION_ID, storedSessionId).remove(DELIVERY_CURSOR).commit()) {
                throw new IllegalStateException("CHAT_SESSION_PERSIST_FAILED");
            }
        }
        sessionId = storedSessionId;
        String storedDeliveryCursor = getSharedPreferences(PREFS, MODE_PRIVATE).getString(DELIVERY_CURSOR, "");
        // A cursor that fails isSafeId is removed; an empty one is kept as empty.
        if (storedDeliveryCursor != null && !storedDeliveryCursor.isEmpty()
                && !isSafeId(storedDeliveryCursor)) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .remove(DELIVERY_CURSOR).apply();
            storedDeliveryCursor = "";
        }
        String initialDeliveryCursor = storedDeliveryCursor == null ? "" : storedDeliveryCursor;
        gatewayClient = new ChatSession(this, sessionId, initialDeliveryCursor, new ChatVoiceDialog(this));
        gatewayStatus = new GatewayManager(this, true);
        voiceSession = new VoiceRecorder(this, new AppPrefs(this), new WishwareRuntime(4), new ChatVoiceDialog(this));
        findViewById(R.id.chat_back_button).setOnClickListener(new Click(this, 0));
        manaBalance.setOnClickListener(new Click(this, 1));
        findViewById(R.id.nav_chat).setSelected(true);
        findViewById(R.id.nav_home).setOnClickListener(new Click(this, 2));
        findViewById(R.id.nav_settings).setOnClickListener(new Click(this, 3));
        mic.setOnClickListener(new Click(this, 4));
        send.setOnClickListener(new Click(this, 5));
        input.setOnEditorActionListener(new EditorActionListener(this, 2));
        final View root = findViewById(R.id.chat_root);
        // The root's original padding is read once and passed to the insets listener.
        final int left = root.getPaddingLeft(), top = root.getPaddingTop(),
                right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(left, top, right, bottom));
        root.requestApplyInsets();
        // Restore the persisted transcript; an unreadable one is dropped.
        items.clear();
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_TRANSCRIPT, "");
        if (!TextUtils.isEmpty(saved)) {
            try {
                JSONArray messages = new JSONArray(saved);
                // Only the newest MAX_TRANSCRIPT stored entries are read: with 60 entries, reading
                // starts at index 12.
                int first = Math.max(0, messages.length() - MAX_TRANSCRIPT);
                for (int i = first; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    int parsedState;
                    // An entry without a state field falls back to its role: "user" becomes USER
                    // and anything else becomes ASSISTANT_FINAL.
                    String transcriptState = message.optString("state", "");
                    if (transcriptState.isEmpty()) {
                        parsedState = "user".equals(message.optString("role"))
                                ? STATE_USER : STATE_ASSISTANT_FINAL;
                    } else {
                        try {
                            // An entry whose state cannot be parsed is skipped instead of aborting
                            // the restore.
                            parsedState = StateParsers.parseState(transcriptState);
                        } catch (IllegalArgumentException ignored) {
                            continue;
                        }
                    }
                    String text = message.optString("text", "");
                    boolean inFlight = parsedState == STATE_ASSISTANT_PENDING
                            || parsedState == STATE_ASSISTANT_STREAMING;
                    // && binds tighter than ||, so an entry is skipped when it is settled with
                    // empty text, when its text exceeds 12000 characters, or when it is exactly
                    // the fixed greeting. An in-flight reply with empty text is kept.
                    if (!inFlight && text.isEmpty()
                            || text.length() > 12000
                            || "Your claw is here. What do you want to work on?".equals(text)) continue;
                    int action;
                    try {
                        action = StateParsers.parseAction(message.optString("action", "NONE"));
                    } catch (IllegalArgumentException ignored) {
                        action = ACTION_NONE;
                    }
                    String requestId = isSafeId(message.optString(FIELD_REQUEST_ID, ""))
                            ? message.optString(FIELD_REQUEST_ID, "") : "";
                    int outboundState;
                    try {
                        outboundState = StateParsers.parseOutboundState(
                                message.optString(FIELD_OUTBOUND_STATE, "NONE"));
                    } catch (IllegalArgumentException ignored) {
                        outboundState = OUTBOUND_NONE;
                    }
                    // An in-flight reply without a request id is dropped. One that was not
                    // ACCEPTED becomes a retryable error, and an ACCEPTED one comes back as an
                    // empty pending reply.
                    if (inFlight && requestId.isEmpty()) continue;
                    if (inFlight && outboundState != OUTBOUND_ACCEPTED) {
                        text = getString(R.string.chat_reply_failed_once);
                        action = ACTION_RETRY_PROMPT;
                        parsedState = STATE_ASSISTANT_ERROR;
                        outboundState = OUTBOUND_FAILED;
                    } else if (inFlight) {
                        text = "";
                        parsedState = STATE_ASSISTANT_PENDING;
                    }
                    String detailCode = message.optString("detail", "");
                    if (detailCode == null || detailCode.trim().isEmpty()) detailCode = "";
                    else detailCode = truncateDetail(detailCode);
                    String deliveryId = message.optString(FIELD_DELIVERY_ID, "");
                    if (!isSafeId(deliveryId)) deliveryId = "";
                    items.add(new ChatMessage(parsedState, text, detailCode, action,
                            deliveryId, requestId, outboundState));
                }
                // Every message sharing a retryable reply's request id, including its user prompt,
                // is marked FAILED.
                for (ChatMessage item : items) {
                    if (item.action == ACTION_RETRY_PROMPT) {
                        setOutboundState(OUTBOUND_FAILED, item.requestId);
                    }
                }
            } catch (JSONException e) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_TRANSCRIPT).apply();
            }
        }
        // Rewrites storage so the filtered and converted messages replace what was read.
        saveTranscript();
        refreshList(true);
        // The draft comes back only when the activity is recreated with saved state.
        if (state != null) {
            input.setText(state.getString("draft", ""));
            input.setSelection(input.length());
        }
    }

    @Override public final void onDestroy() {
        // Bumping both counters makes results that arrive during or after teardown fail their
        // sequence checks.
        requestSeq++;
        manaSeq++;
        mainHandler.removeCallbacksAndMessages(null);
        VoiceRecorder voice = voiceSession;
        if (voice != null) {
            // reset() runs before the recorder's executor is shut down.
            voice.reset();
            voice.executor.shutdownNow();
        }
        ChatSession client = activeClient;
        // Only a separate request client is acknowledged here; gatewayClient is closed just below
        // instead.
        if (client != null && client != gatewayClient) {
            client.acknowledge();
        }
        ChatSession deliveryClient = gatewayClient;
        if (deliveryClient != null) deliveryClient.close();
        // shutdownNow interrupts running tasks, and later execute calls on these executors are
        // rejected.
        workExecutor.shutdownNow();
        manaExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this Intent from now on, before the extra is stripped.
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) intent.getStringExtra(EXTRA_TEST_STREAM_BACKEND);
        if (intent != null) intent.removeExtra(EXTRA_TEST_STREAM_BACKEND);
        // Recomputed so the next prompt's reply gets the setup action if the key is no longer
        // valid.
        needsSignIn = !new AlviliaClient(this).hasValidKey();
    }

    @Override public final void onPause() {
        resumed = false;
        // A gateway check started in onResume carries the old gatewaySeq value.
        gatewaySeq++;
        // Stop the build-progress observers while the screen is not visible.
        if (memoryObserver != null) { memoryObserver.stopWatching(); memoryObserver = null; }
        if (logsObserver != null) { logsObserver.stopWatching(); logsObserver = null; }
        if (opsObserver != null) { opsObserver.stopWatching(); opsObserver = null; }
        mainHandler.removeCallbacks(buildPhraseRotator);
        super.onPause();
    }

    @Override public final void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        VoiceRecorder voice = voiceSession;
        if (voice != null && request == VOICE_PERMISSION_REQUEST) {
            if (results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                if (voice.prefs.prefs.getString("groq_api_key", "").trim().isEmpty()) {
                    voice.chatBridge.showVoiceKeyDialog();
                    return;
                }
                voice.startRecording();
                return;
            }
            EventQueue.getInstance().trackEvent("permission.denied", "microphone");
            voice.fail("WHISPER_MIC_PERMISSION_DENIED");
        }
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        EventQueue.getInstance().trackEvent("screen.presented", "chat");
        needsSignIn = !new AlviliaClient(this).hasValidKey();
        // skipNextRefresh suppresses exactly one balance refresh and is then cleared.
        if (skipNextRefresh) skipNextRefresh = false;
        else refreshManaBalance();
        // Without a gateway manager the screen is marked READY at once and no check is scheduled.
        if (gatewayStatus == null) {
            gatewayState = GATEWAY_READY;
            updateSendButton();
        } else {
            // The check is tagged with a new gatewaySeq so that a later onPause or onResume
            // outdates it.
            final int seq = ++gatewaySeq;
            gatewayState = GATEWAY_CHECKING;
            updateSendButton();
            try {
                workExecutor.execute(new GatewayStatusTask(this, seq, 0));
            } catch (RejectedExecutionException e) {
                // A refused check, as after shutdown, leaves send showing the open-claw action
                // instead of waiting in CHECKING.
                gatewayState = GATEWAY_CONFIG_REQUIRED;
                updateSendButton();
            }
        }
        // Re-attach the build-progress observers to the current home directory.
        if (memoryObserver != null) { memoryObserver.stopWatching(); memoryObserver = null; }
        if (logsObserver != null) { logsObserver.stopWatching(); logsObserver = null; }
        if (opsObserver != null) { opsObserver.stopWatching(); opsObserver = null; }
        File home = RuntimeDeployer.fclawHome(this);
        File memState = new File(home, "workspace/memory/state");
        File opsLogs = new File(home, "workspace/logs/codex_ops");
        // Observers start only when both directories exist or can be created. opsObserver is only
        // ever stopped in this class, never created.
        if ((memState.isDirectory() || memState.mkdirs())
                && (opsLogs.isDirectory() || opsLogs.mkdirs())) {
            memoryObserver = new ChatFileObserver(0, this, memState.getAbsolutePath());
            logsObserver = new ChatFileObserver(1, this, opsLogs.getAbsolutePath());
            memoryObserver.startWatching();
            logsObserver.startWatching();
        }
        scheduleTailRefresh();
        // open is set under the session lock, and only when onDestroy has not closed the session;
        // connect() is called after the lock is released.
        ChatSession deliveryClient = gatewayClient;
        if (deliveryClient != null) {
            synchronized (deliveryClient.lock) {
                if (deliveryClient.closed) return;
                deliveryClient.open = true;
            }
            deliveryClient.connect();
        }
    }

    @Override public final void onSaveInstanceState(Bundle state) {
        // Keep an unsent draft across recreation.
        state.putString("draft", input.getText().toString());
        super.onSaveInstanceState(state);
    }

    /**
     * Every field change on the session happens under its lock. The detached stream is closed
     * after the lock is released, and retry.cancel(false) lets a retry that is already running
     * finish.
     */
    @Override public final void onStop() {
        VoiceRecorder voice = voiceSession;
        if (voice != null) voice.reset();
        ChatSession deliveryClient = gatewayClient;
        if (deliveryClient != null) {
            ChatStream stream;
            ChatOutputSink stoppedOutput;
            synchronized (deliveryClient.lock) {
                // A stopped Activity stops receiving deliveries and cancels pending retries.
                deliveryClient.open = false;
                deliveryClient.generation++;
                Future retry = deliveryClient.retryTask;
                if (retry != null) {
                    retry.cancel(false);
                    deliveryClient.retryTask = null;
                }
                stream = deliveryClient.stream;
                deliveryClient.stream = null;
                deliveryClient.connecting = false;
                deliveryClient.ready = false;
                deliveryClient.lastEvent = null;
                // Whatever restoreSession returns is posted as a ChatStateTask to its own
                // activity's handler, carrying that output's generation.
                stoppedOutput = deliveryClient.restoreSession();
            }
            if (stream != null) {
                stream.close();
            }
            if (stoppedOutput != null) {
                Handler target = ((ChatActivity) stoppedOutput.activity).mainHandler;
                int sequence = stoppedOutput.generation;
                target.post(new ChatStateTask(stoppedOutput, sequence, 0));
            }
        }
        super.onStop();
    }

    /**
     * An id that fails isSafeId, or one equal to lastDeliveryId, is ignored; anything else is
     * processed on the work executor.
     */
    public final void handleDelivery(String deliveryId) {
        if (isSafeId(deliveryId) && !deliveryId.equals(lastDeliveryId)) {
            OperationWatcher task = new OperationWatcher(0, this, deliveryId);
            workExecutor.execute(task);
        }
    }

    public final void setSending(boolean value) {
        sending = value;
        updateSendButton();
    }

    /**
     * While the gateway is still CHECKING no dialog is shown, because send is disabled in that
     * state anyway.
     */
    public final void showGatewayRequiredDialog() {
        if (gatewayState == GATEWAY_CHECKING) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.chat_gateway_required_title)
                .setMessage(R.string.chat_gateway_required_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.chat_gateway_open_claw, new DialogConfirmListener(this, 0)).show();
    }

    public final void sendPrompt() {
        // A second prompt is refused while one is in flight, and a non-ready gateway shows the
        // dialog instead of sending.
        if (sending) {
            return;
        }
        if (gatewayState != GATEWAY_READY) {
            showGatewayRequiredDialog();
            return;
        }
        // Surrounding whitespace is trimmed from the prompt, and a blank prompt sends nothing.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        input.hasFocus();
        String prompt = text;
        // The prompt and its reply share this 45-character id, which also serves as the request id
        // for outbound state and retries.
        String clientId = MESSAGE_PREFIX + UUID.randomUUID().toString().replace("-", "");
        items.add(new ChatMessage(STATE_USER, text, "", ACTION_NONE, "", clientId, OUTBOUND_QUEUED));
        pendingReply = new ChatMessage(STATE_ASSISTANT_PENDING, "", "",
                needsSignIn ? ACTION_OPEN_ALVILIA_SETUP : ACTION_NONE, "", clientId, OUTBOUND_QUEUED);
        items.add(pendingReply);
        trimTranscript();
        // The new pair is stored before the input is cleared and the request starts.
        saveTranscript();
        input.setText("");
        input.clearFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        setSending(true);
        refreshList(true);
        // The new requestSeq value travels with the task, so results from earlier requests fail
        // the check in handleRequestFailure.
        final int seq = ++requestSeq;
        String requestId = clientId;
        synchronized (lock) {
            streamBuffer.setLength(0);
            voiceFlushed = false;
        }
        activeClient = gatewayClient;
        workExecutor.execute(new ChatRequestTask(this, activeClient, requestId,
                prompt, seq, 0));
    }

    // Encodes the stored messages; pending or streaming replies are kept only when they carry a request id.
    public final JSONArray buildTranscriptJson() {
        // Trimming happens here too, so a save never stores more than MAX_TRANSCRIPT entries.
        trimTranscript();
        JSONArray out = new JSONArray();
        try {
            for (ChatMessage m : items) {
                // The four settled states are always written. PENDING or STREAMING is written only
                // with a non-empty request id, and any other state value is skipped.
                if (m.state != STATE_USER
                        && m.state != STATE_ASSISTANT_FINAL
                        && m.state != STATE_ASSISTANT_ERROR
                        && m.state != STATE_ASSISTANT_STOPPED
                        && ((m.state != STATE_ASSISTANT_PENDING
                                && m.state != STATE_ASSISTANT_STREAMING)
                                || m.requestId.isEmpty())) continue;
                JSONObject entry = new JSONObject();
                String stateName;
                switch (m.state) {
                    case STATE_USER: stateName = "USER"; break;
                    case STATE_ASSISTANT_PENDING:
                        stateName = "ASSISTANT_PENDING"; break;
                    case STATE_ASSISTANT_STREAMING:
                        stateName = "ASSISTANT_STREAMING"; break;
                    case STATE_ASSISTANT_FINAL:
                        stateName = "ASSISTANT_FINAL"; break;
                    case STATE_ASSISTANT_ERROR:
                        stateName = "ASSISTANT_ERROR"; break;
                    case STATE_ASSISTANT_STOPPED:
                        stateName = "ASSISTANT_STOPPED"; break;
                    // Any unknown state, action or outbound value throws an unchecked exception,
                    // which the JSONException handler below does not catch.
                    default: throw new NullPointerException();
                }
                entry.put("state", stateName);
                // Text is capped at 12000 characters, matching the limit a restore accepts.
                String text = m.text.length() > 12000 ? m.text.substring(0, 12000) : m.text;
                entry.put("text", text);
                switch (m.action) {
                    // NONE values, empty ids and an empty detail are left out of the entry; on
                    // restore, missing action and outbound fields read back as NONE.
                    case ACTION_NONE: break;
                    case ACTION_OPEN_ALVILIA_SETUP:
                        entry.put("action", "OPEN_ALVILIA_SETUP"); break;
                    case ACTION_RETRY_PROMPT:
                        entry.put("action", "RETRY_PROMPT"); break;
                    default:
                        throw new NullPointerException();
                }
                if (!m.deliveryId.isEmpty()) entry.put(FIELD_DELIVERY_ID, m.deliveryId);
                if (!m.requestId.isEmpty()) entry.put(FIELD_REQUEST_ID, m.requestId);
                switch (m.outboundState) {
                    case OUTBOUND_NONE: break;
                    case OUTBOUND_QUEUED:
                        entry.put(FIELD_OUTBOUND_STATE, "QUEUED"); break;
                    case OUTBOUND_ACCEPTED:
                        entry.put(FIELD_OUTBOUND_STATE, "ACCEPTED"); break;
                    case OUTBOUND_COMPLETED:
                        entry.put(FIELD_OUTBOUND_STATE, "COMPLETED"); break;
                    case OUTBOUND_FAILED:
                        entry.put(FIELD_OUTBOUND_STATE, "FAILED"); break;
                    default:
                        throw new NullPointerException();
                }
                if (!m.detail.isEmpty()) entry.put("detail", m.detail);
                out.put(entry);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("CHAT_TRANSCRIPT_ENCODING_FAILED", e);
        }
        return out;
    }

    /**
     * Removes messages from the front, so the oldest ones go first.
     */
    public final void trimTranscript() {
        while (items.size() > MAX_TRANSCRIPT) items.remove(0);
    }
}
