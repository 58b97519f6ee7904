/*
 * Each accepted broadcast is read on the main thread, then handed to the static single-thread
 * executor together with a PendingResult from goAsync. The receiver can therefore return while the
 * work runs later, one task at a time in submission order. sendInput and querySession make the
 * native calls and finish the PendingResult in a finally block, which the broadcast needs in order
 * to complete. The native methods come from the blackwall_native library, loaded when the class is
 * first initialised.
 */
package com.dalrarix.wishware.terminal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrarix.wishware.BackgroundActionTask;
import com.dalrarix.wishware.SettingsAccountTask;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Forwards text input to a native terminal session and answers session state
 * queries, when external session input is allowed in the preferences.
 */
public final class ExternalSessionIntentReceiver extends BroadcastReceiver {
    /**
     * Static, so one queue is shared by every receiver instance and tasks run in the order they
     * were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The preference defaults to false, so nothing is handled until it is turned on.
        if (intent == null || !context.getSharedPreferences(
                "wishware_terminal", Context.MODE_PRIVATE)
                .getBoolean("allow_external_session_input", false)) {
            return;
        }
        final String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            final String id;
            final CharSequence body;
            // Reading an extra unparcels the bundle, which can throw on malformed data; such a
            // broadcast is logged and dropped.
            try {
                id = intent.getStringExtra("com.dalrarix.wishware.extra.SESSION_ID");
                body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            } catch (RuntimeException ex) {
                Log.w("WishwareTerminalIntents",
                        "Ignoring malformed external session input", ex);
                return;
            }
            // Empty text is still forwarded, as zero bytes; only a missing session id or missing
            // text stops it.
            if (id == null || id.isEmpty() || body == null) {
                return;
            }
            // Encoded as UTF-8, so for example "é" becomes two bytes.
            final byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
            final PendingResult pending = goAsync();
            executor.execute(new BackgroundActionTask(
                    id, input, pending, 6));
        } else if ("com.dalrarix.wishware.action.QUERY_SESSION_STATE".equals(action)) {
            final String id;
            try {
                id = intent.getStringExtra("com.dalrarix.wishware.extra.SESSION_ID");
            } catch (RuntimeException ex) {
                Log.w("WishwareTerminalIntents",
                        "Ignoring malformed external session query", ex);
                return;
            }
            if (id == null || id.isEmpty()) {
                return;
            }
            // Read here, during onReceive, so the background work knows whether result data can be
            // sent back.
            final boolean ordered = isOrderedBroadcast();
            final PendingResult pending = goAsync();
            executor.execute(new SettingsAccountTask(
                    id, ordered, pending, 1));
        }
    }

    /**
     * The native call's boolean result is ignored, failures are only logged, and finish runs in
     * every case.
     */
    public static void sendInput(String id, byte[] input, PendingResult pending) {
        try {
            nativeSendSessionInput(id, input);
        } catch (RuntimeException ex) {
            Log.w("WishwareTerminalIntents", "External session input failed", ex);
        } finally {
            pending.finish();
        }
    }

    public static void querySession(String id, boolean ordered, PendingResult pending) {
        // This default is reported when the native query throws or returns null or an empty
        // string.
        String state = "missing";
        try {
            try {
                final String observed = nativeQuerySessionState(id);
                if (observed != null && !observed.isEmpty()) {
                    state = observed;
                }
            } catch (RuntimeException ex) {
                Log.w("WishwareTerminalIntents", "External session query failed", ex);
            }
        } finally {
            // Only an ordered broadcast can carry a result back; getResultExtras(true) creates the
            // bundle if none was set.
            if (ordered) {
                final Bundle extras = pending.getResultExtras(true);
                extras.putString("com.dalrarix.wishware.extra.SESSION_STATE", state);
                pending.setResultCode(Activity.RESULT_OK);
                pending.setResultExtras(extras);
            }
            Log.i("WishwareTerminalIntents",
                    "External session query session=" + id + " state=" + state);
            pending.finish();
        }
    }

    private static native boolean nativeSendSessionInput(String id, byte[] input);

    private static native String nativeQuerySessionState(String id);

    static {
        // A missing library fails class initialisation with UnsatisfiedLinkError, before any
        // broadcast is handled.
        System.loadLibrary("blackwall_native");
    }
}
