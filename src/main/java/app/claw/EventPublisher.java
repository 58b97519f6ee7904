/*
 * Builds, checks and publishes Claw bus events along two routes. publishToService validates an
 * envelope with buildEvent and passes its fields as intent extras to ClawSupervisorService.
 * publishFromIntent reads those same extras back, repeats every check, and runs a "bus publish"
 * command through a FloofClawRunner. publishObservedEvent builds the envelope and runs that
 * command itself. All routes share the same patterns and limits, so an event accepted on one side
 * passes on the other. Bad input becomes IllegalArgumentException when building and IOException
 * when publishing.
 */
package app.claw;

import android.content.Context;
import android.content.Intent;

import app.dispatch.JsonParser;

import com.dalrarix.wishware.ClawSupervisorService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Validates Claw bus events and publishes them through the supervisor service or the runner
public abstract class EventPublisher {
    /**
     * The first character must be a letter and up to 62 more may follow, so a type is 1 to 63
     * characters and needs no separate length check.
     */
    public static final Pattern TYPE_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_.:-]{0,62}");
    /**
     * The pattern allows up to 64 characters, and isValidIdentifier narrows this with its maximum:
     * channels are capped at 63, adapter ids at 64.
     */
    public static final Pattern CHANNEL_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_.:-]{0,63}");

    public static void publishToService(Context context, String type,
            String contextId, JSONObject payload) {
        // buildEvent throws before any intent is built, so the service never receives an invalid
        // event; ref is null here, so no ref extra is sent.
        EventEnvelope envelope = buildEvent(type, "wishware_android",
                "wishware_android", contextId, null, payload);
        Context application = context.getApplicationContext();
        Intent command = new Intent(application, ClawSupervisorService.class);
        command.setAction("com.dalrarix.wishware.action.PUBLISH_EVENT");
        command.putExtra("custom_event_type", envelope.type);
        command.putExtra("custom_event_channel", envelope.channel);
        command.putExtra("custom_event_adapter_id", envelope.adapterId);
        command.putExtra("custom_event_context_id", envelope.contextId);
        // The extra is left out when there is no ref; the receiving side then reads null and adds
        // no --ref argument.
        if (envelope.ref != null)
            command.putExtra("custom_event_ref", envelope.ref);
        command.putExtra("custom_event_payload", envelope.payload);
        application.startService(command);
    }

    /**
     * Extras arrive through an intent, so every field is checked again with the limits buildEvent
     * uses; a null intent leaves every field null and fails at the type check.
     */
    public static void publishFromIntent(FloofClawRunner runner, Intent intent) throws IOException {
        String type = intent == null ? null
                : intent.getStringExtra("custom_event_type");
        String channel = intent == null ? null
                : intent.getStringExtra("custom_event_channel");
        String adapterId = intent == null ? null
                : intent.getStringExtra("custom_event_adapter_id");
        String contextId = intent == null ? null
                : intent.getStringExtra("custom_event_context_id");
        String ref = intent == null ? null
                : intent.getStringExtra("custom_event_ref");
        String payload = intent == null ? null
                : intent.getStringExtra("custom_event_payload");
        // The payload must parse as a JSON object within 16384 UTF-8 bytes, and a ref, when
        // present, within 512.
        if (type == null || !TYPE_PATTERN.matcher(type).matches()
                || !isValidIdentifier(63, channel)
                || !isValidIdentifier(64, adapterId)
                || !isValidContextId(contextId)
                || !isWithinByteLimit(16384, payload)
                || (ref != null && !isWithinByteLimit(512, ref)))
            throw new IOException("WISHWARE_EVENT_INVALID");
        // The argument order matches publishObservedEvent, and ref goes in only when present, just
        // before the payload.
        ArrayList<String> command = new ArrayList<>(Arrays.asList(
                "bus", "publish", "-a", "--type", type, "--channel", channel,
                "--adapter-id", adapterId, "--context-id", contextId));
        if (ref != null) {
            command.add("--ref");
            command.add(ref);
        }
        command.add("--payload");
        command.add(payload);
        JsonParser result = runner.run(command, null, 10,
                1048576);
        // A nonzero pos on the runner's result is treated as a failed publication.
        if (result.pos != 0)
            throw new IOException("FLOOFCLAW_EVENT_PUBLICATION_FAILED");
    }

    public static void publishObservedEvent(Context context, String contextId,
            JSONObject ref, JSONObject payload) throws IOException {
        // A new runner is created on every call.
        FloofClawRunner runner = new FloofClawRunner(context, true);
        // Type, channel and adapter id are fixed and valid, so only contextId, ref or payload can
        // make this throw.
        EventEnvelope event = buildEvent("wishware.mana.observed",
                "ws", "ws-main", contextId, ref, payload);
        ArrayList<String> command = new ArrayList<>(Arrays.asList(
                "bus", "publish", "-a", "--type", event.type,
                "--channel", event.channel, "--adapter-id", event.adapterId,
                "--context-id", event.contextId));
        if (event.ref != null) {
            command.add("--ref");
            command.add(event.ref);
        }
        command.add("--payload");
        command.add(event.payload);
        if (runner.run(command, null, 10,
                1048576).pos != 0)
            throw new IOException("FLOOFCLAW_EVENT_PUBLICATION_FAILED");
    }

    /**
     * Both JSON objects are turned to text before checking, so the byte limits apply to the exact
     * strings that are sent; a null payload throws NullPointerException at toString.
     */
    public static EventEnvelope buildEvent(String type, String channel,
            String adapterId, String contextId, JSONObject ref,
            JSONObject payload) {
        String payloadText = payload.toString();
        String refText = ref == null ? null : ref.toString();
        if (!TYPE_PATTERN.matcher(type).matches()
                || !isValidIdentifier(63, channel)
                || !isValidIdentifier(64, adapterId)
                || !isValidContextId(contextId)
                || !isWithinByteLimit(
                        16384,
                        payloadText)
                || (refText != null && !isWithinByteLimit(512, refText)))
            throw new IllegalArgumentException("WISHWARE_EVENT_INVALID");
        return new EventEnvelope(type, channel, adapterId, contextId, refText,
                payloadText);
    }

    /**
     * The length check comes on top of the pattern: a 64-character channel matches CHANNEL_PATTERN
     * but fails with maximum 63.
     */
    public static boolean isValidIdentifier(int maximum, String value) {
        return value != null && value.length() <= maximum
                && CHANNEL_PATTERN.matcher(value).matches();
    }

    /**
     * Trimming is used only to reject blank values and does not change the stored id: "  " is
     * rejected, " x" is accepted as is; ids starting with "action:" are refused.
     */
    public static boolean isValidContextId(String value) {
        return value != null && !value.trim().isEmpty()
                && value.length() <= 128
                && !value.startsWith("action:");
    }

    // Accepts only a JSON object whose UTF-8 form fits in the given number of bytes
    public static boolean isWithinByteLimit(int maximum, String value) {
        // Bytes are counted, not chars, so text outside ASCII, which takes two to four UTF-8 bytes
        // per character, reaches the limit sooner.
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > maximum)
            return false;
        try {
            // Arrays, scalars and malformed text throw JSONException here, so only an object
            // passes.
            new JSONObject(value);
            return true;
        } catch (JSONException invalid) {
            return false;
        }
    }
}
