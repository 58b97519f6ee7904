/*
 * Exercises the chat screen end to end. Some tests deploy the runtime and start a gateway process
 * before opening ChatActivity. Others seed shared preferences, a local HTTPS server or files under
 * the runtime home, then poll the screen's fields with await while the main looper runs. The
 * gateway and server fields are stopped after every test, so a test that starts either must keep
 * it in its field. The cases covered are streamed replies that survive recreation, an unknown
 * cursor, blank input, stopping a reply, voice transcription, oversized markup, the build footer
 * and the mana balance.
 */
package com.dalrarix.wishware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alvilia.AlviliaClient;
import app.claw.GatewayManager;
import app.claw.LifecycleAction;
import app.claw.RuntimeDeployer;
import chat.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import com.sun.security.auth.module.UnixSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.StandInHttpsServer;

/** The chat screen against the fclaw stand-in's gateway, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private GatewayManager gateway;
    private StandInHttpsServer server;

    @Before
    public void runAsThisProcess() {
        // GatewayManager finds the gateway in /proc by this uid.
        ShadowProcess.setUid((int) new UnixSystem().getUid());
        // The pid is also set to the JVM's own, replacing Robolectric's shadow value, to match the
        // real uid set above.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }

    @After
    public void stopGateway() throws IOException {
        // STOP is sent only when a test opened the gateway, and the server is stopped only when
        // startServer set the field; tests that start a server locally stop it themselves.
        if (gateway != null) gateway.execute(LifecycleAction.STOP);
        if (server != null) server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // A 20-second wall-clock limit. Each round advances the looper's clock by 50 ms and sleeps
        // 20 ms of real time, so background threads progress between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets real time pass while still running the looper, so posted work and timers keep firing;
     * waits longer than 20000 ms would hit await's limit and fail.
     */
    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        await("time", () -> System.currentTimeMillis() >= end);
    }

    private ActivityController<ChatActivity> openChatWithGateway() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Deploys the runtime files and saves a key before the gateway starts; the activity is
        // built only after START returns.
        RuntimeDeployer.deployRuntime(context);
        // Signed in, the agent answers the message itself rather than asking for a sign-in.
        new AlviliaClient(context).saveCredential("mw_" + "0123456789abcdef0123456789abcdef");
        gateway = new GatewayManager(context, true);
        gateway.execute(LifecycleAction.START);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = controller.get();
        // Polls until gatewayState reaches 2, the value every gateway test waits for before
        // sending.
        await("gateway ready", () -> chat.gatewayState == 2);
        return controller;
    }

    private static String shownText(ChatActivity chat, ChatMessage message) {
        // Binds the message's row through the adapter, as the list would, and returns the text of
        // its first child, which is what the user sees.
        ViewGroup row = (ViewGroup) chat.adapter.getView(chat.items.indexOf(message), null, chat.list);
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    @Test
    public void twoMessagesStreamTheirRepliesAndOutliveRecreation() throws IOException {
        ActivityController<ChatActivity> controller = openChatWithGateway();
        ChatActivity chat = controller.get();
        // Forty extra words lengthen each prompt, whose text the reply must contain, so the reply
        // has enough text to be seen part-way.
        String words = String.join(" ", Collections.nCopies(40, "word"));
        for (String prompt : new String[] {"hello there " + words, "and a second message " + words}) {
            chat.input.setText(prompt);
            chat.send.performClick();
            // Captured right after the click, because the next send replaces pendingReply.
            ChatMessage reply = chat.pendingReply;
            boolean[] streamed = {false};
            await("reply to " + prompt, () -> {
                // Records whether the reply was ever seen in state 3 with text before it reached
                // state 4.
                streamed[0] |= reply.state == 3 && !reply.text.isEmpty();
                return reply.state == 4;
            });
            assertTrue("reply streamed before it was final", streamed[0]);
            assertTrue(reply.text, reply.text.contains(prompt));
            assertEquals(reply.text, shownText(chat, reply));
            assertFalse(chat.sending);
        }
        // Index 3 is the second reply, since items alternate prompt, reply, prompt, reply.
        String lastDelivery = chat.items.get(3).deliveryId;

        // Recreation rebuilds the activity from its saved transcript and reconnects to the same
        // gateway.
        controller.recreate();
        ChatActivity again = controller.get();
        // On reconnect the gateway replays its deliveries; they advance the cursor and add no rows.
        await("delivery cursor", () -> lastDelivery.equals(
                again.getSharedPreferences("wishware_chat", 0).getString("delivery_cursor", "")));
        assertEquals(4, again.items.size());
        assertEquals(chat.items.get(0).text, again.items.get(0).text);
        assertEquals(chat.items.get(1).text, shownText(again, again.items.get(1)));
        assertEquals(chat.items.get(2).text, again.items.get(2).text);
        assertEquals(4, again.items.get(3).state);
        assertEquals(chat.items.get(3).text, again.items.get(3).text);
    }

    @Test
    public void cursorTheGatewayDoesNotKnowIsCleared() throws IOException {
        // Seeds a session and a cursor the gateway never issued; on connect the screen must drop
        // the cursor, and the client must ask from the start with an empty afterDeliveryId.
        RuntimeEnvironment.getApplication().getSharedPreferences("wishware_chat", Context.MODE_PRIVATE).edit()
                .putString("session_id", "sess_wishware_0123456789abcdef0123456789abcdef")
                .putString("delivery_cursor", "d.999").commit();
        ChatActivity chat = openChatWithGateway().get();
        await("cursor cleared", () -> !chat.getSharedPreferences("wishware_chat", 0).contains("delivery_cursor"));
        assertEquals("", chat.gatewayClient.afterDeliveryId);
    }

    @Test
    public void blankMessageIsNotSent() throws IOException {
        ChatActivity chat = openChatWithGateway().get();
        // Only spaces and a newline: nothing is added, and the button keeps its send label.
        chat.input.setText("  \n ");
        chat.send.performClick();
        assertTrue(chat.items.isEmpty());
        assertFalse(chat.sending);
        assertEquals(chat.getString(R.string.chat_send), chat.send.getText().toString());
    }

    @Test
    public void stopEndsTheReplyInFlight() throws IOException {
        ChatActivity chat = openChatWithGateway().get();
        // 300 words make the reply long enough to be still streaming when stop is clicked.
        chat.input.setText(String.join(" ", Collections.nCopies(300, "word")));
        chat.send.performClick();
        ChatMessage reply = chat.pendingReply;
        await("streaming", () -> reply.state == 3);
        // While sending, the same button acts as stop; the reply turns to state 6 with the stopped
        // text at once, without waiting for the gateway.
        chat.send.performClick();
        String stopped = chat.getString(R.string.chat_reply_stopped);
        assertEquals(6, reply.state);
        assertEquals(stopped, reply.text);
        assertFalse(chat.sending);
        // Longer than the whole reply takes: a gateway that was not told to cancel would deliver it.
        idleFor(3000);
        // Still only the prompt and its reply, so no late reply row was added.
        assertEquals(2, chat.items.size());
        assertEquals(stopped, shownText(chat, reply));
    }

    @Test
    public void recordedClipIsTranscribedIntoTheInput() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds a transcription key and grants RECORD_AUDIO before the mic is used; the local
        // HTTPS server answers the transcription request.
        app.getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE).edit()
                .putString("groq_api_key", "gsk_" + "0123456789abcdef0123456789abcdef").commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandInHttpsServer server = StandInHttpsServer.start(new File(System.getProperty("stub.keystore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(),
                Files.createTempDirectory("updates").toFile());
        try {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            chat.input.setText("Note:");
            chat.mic.performClick();
            // State 2 right after the first tap; 60 seconds of looper time then pass while
            // recording.
            assertEquals(2, chat.voiceSession.state);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // What the microphone captured: the recorder writes it to its output file.
            try (FileOutputStream clip = new FileOutputStream(chat.voiceSession.outputFile)) {
                // 64 zero bytes, the count the transcript reports back.
                clip.write(new byte[64]);
            }
            chat.mic.performClick();
            // Waits while state is 3, then expects state 1, the transcript appended after the
            // existing text, and the clip file deleted.
            await("transcript", () -> chat.voiceSession.state != 3);
            assertEquals(chat.voiceStatus.getText().toString(), 1, chat.voiceSession.state);
            assertTrue(chat.input.getText().toString(), chat.input.getText().toString().startsWith("Note: Heard 64 bytes"));
            assertFalse(chat.voiceSession.outputFile.exists());

            // A minute into the next recording, the first one's two-minute limit has passed; it still runs.
            chat.mic.performClick();
            // 60 plus 61 seconds puts the clock 121 seconds after the first recording began, past
            // a 120-second limit counted from it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals(2, chat.voiceSession.state);
        } finally {
            server.stop();
        }
    }

    @Test
    public void replyTooLargeForMarkupIsShownAsPlainText() throws Exception {
        // 2100 é characters, two bytes each in UTF-8, between ** markers; the row must show the
        // raw string with its markers instead of bold text.
        String big = "**" + String.join("", Collections.nCopies(2100, "é")) + "**";
        JSONObject row = new JSONObject().put("state", "ASSISTANT_FINAL").put("text", big);
        RuntimeEnvironment.getApplication().getSharedPreferences("wishware_chat", Context.MODE_PRIVATE)
                .edit().putString("transcript", new JSONArray().put(row).toString()).commit();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals(big, shownText(chat, chat.items.get(0)));
    }

    /**
     * Reads the keystore path and truststore password from system properties and keeps the server
     * in the field, so stopGateway stops it.
     */
    private void startServer() throws Exception {
        server = StandInHttpsServer.start(new File(System.getProperty("stub.keystore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(),
                Files.createTempDirectory("updates").toFile());
    }

    /** The runtime's affairs with one app, as the agent records its build in the affair's notes. */
    private static void recordBuild(long updated, String fields) throws IOException {
        // Writes one affair whose single note carries the wishware fields; newlines become a
        // backslash and n, so the text stays valid inside the JSON string.
        File affairs = new File(RuntimeDeployer.fclawHome(RuntimeEnvironment.getApplication()),
                "workspace/memory/state/affairs.json");
        affairs.getParentFile().mkdirs();
        String text = ("wishware.kind: app\nwishware.snapshot_version: 1\nwishware.project_id: tip\n" + fields)
                .replace("\n", "\\n");
        Files.writeString(affairs.toPath(), "{\"affairs\":[{\"affair_id\":\"a1\",\"manage\":\"Tip Calculator\","
                + "\"updated_ms\":" + updated + ",\"notes\":[{\"ts\":\"2025-01-02T09:41:07Z\",\"text\":\"" + text + "\"}]}]}");
    }

    @Test
    public void buildFooterTailsTheRunningBuildAndTheReadyAppOpensHome() throws Exception {
        HomeScreenTest.finishOnboarding(RuntimeEnvironment.getApplication());
        // With the build recorded as running and one log line present, the footer must appear
        // showing a phrase from the array and that line as its tail.
        recordBuild(0, "wishware.build_state: running");
        File log = new File(RuntimeDeployer.fclawHome(RuntimeEnvironment.getApplication()),
                "workspace/logs/codex_ops/run1/stdout.jsonl");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "{\"msg\":\"compiling\"}\n");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        await("build footer", () -> chat.buildFooter.getVisibility() == View.VISIBLE);
        String[] phrases = chat.getResources().getStringArray(R.array.chat_build_magic);
        assertTrue(Arrays.asList(phrases).contains(chat.buildPhraseView.getText().toString()));
        // The tail is the log's last line without its newline.
        assertEquals("{\"msg\":\"compiling\"}", chat.buildTailView.getText().toString());

        // New log lines and the finished build reach the footer through the file watchers alone.
        Files.writeString(log.toPath(), "{\"msg\":\"linking\"}\n", StandardOpenOption.APPEND);
        await("log tail", () -> chat.buildTailView.getText().toString().endsWith("{\"msg\":\"linking\"}"));
        // The new time stamp and the succeeded and ready_to_install fields switch the footer to
        // the ready line with the affair's name, and hide the tail.
        recordBuild(System.currentTimeMillis(), "wishware.build_state: succeeded\nwishware.install_state: ready_to_install");
        String ready = chat.getString(R.string.chat_build_footer_ready, "Tip Calculator");
        await("ready footer", () -> ready.contentEquals(chat.buildPhraseView.getText()));
        assertEquals(View.GONE, chat.buildTailView.getVisibility());
        // 3.5 seconds of real time with the looper running; the ready text must not be replaced by
        // a rotating phrase.
        idleFor(3500);
        assertEquals("no phrase rotation over the ready line", ready, chat.buildPhraseView.getText().toString());

        chat.buildFooter.performClick();
        Intent home = shadowOf(chat).getNextStartedActivity();
        assertEquals(WishwareActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void balanceShowsTheUnpaidAnswerAndAFailedBuildAsksForMana() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The token comes from the server itself, so its balance request succeeds; the session
        // file written next sets codexProviderRoute to alvilia before the screen opens.
        new AlviliaClient(app).saveCredential(server.issueAccessToken());
        File session = new File(app.getFilesDir(), "home/sessions/codex.json");
        session.getParentFile().mkdirs();
        Files.writeString(session.toPath(), "{\"codexProviderRoute\":\"alvilia\"}");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The expected label is the balance string formatted with 0.
        String balance = chat.getString(R.string.home_mana_balance, 0L);
        await("balance", () -> balance.contentEquals(chat.manaBalance.getText()));
        assertFalse(chat.needsSignIn);

        recordBuild(System.currentTimeMillis(), "wishware.build_state: failed");
        String needsMana = chat.getString(R.string.chat_build_footer_needs_mana, "Tip Calculator");
        // A failed build turns the footer into the needs-mana prompt, and tapping it opens the
        // account page in a browser intent.
        await("needs-mana footer", () -> needsMana.contentEquals(chat.buildPhraseView.getText()));
        chat.buildFooter.performClick();
        assertEquals("https://portal.example/account", shadowOf(chat).getNextStartedActivity().getDataString());
    }

    @Test
    public void expiredKeyInChatAsksToSignIn() throws Exception {
        startServer();
        // A well-formed key that the balance server never issued answers 401.
        new AlviliaClient(RuntimeEnvironment.getApplication()).saveCredential("mw_" + "expired0123456789abcdefghijklmnop");
        // The label must change to the sign-in text and needsSignIn must be set.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        String signIn = chat.getString(R.string.home_mana_sign_in);
        await("sign-in label", () -> signIn.contentEquals(chat.manaBalance.getText()));
        assertTrue(chat.needsSignIn);
    }
}
