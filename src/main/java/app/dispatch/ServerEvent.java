package app.dispatch;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * One frame from the local gateway. type: 1 ready, 2 accepted, 3 delta, 4 message, 5 error,
 * 6 any other type (ignored). Absent fields are "", never null.
 */
public final class ServerEvent {
    public final int type;
    public final String requestId;
    public final String text;
    public final String payload;
    public final String target;
    public final String error;
    public final String sessionId;

    public ServerEvent(int type, String requestId, String text, String payload, String target, String error, String sessionId) {
        this.type = type;
        this.requestId = requestId;
        this.text = text;
        this.payload = payload;
        this.target = target;
        this.error = error;
        this.sessionId = sessionId;
    }

    /** Strict JSON, one object, with exactly the fields its type allows. */
    @SuppressWarnings("unchecked")
    public static ServerEvent parse(String json) throws IOException {
        JsonParser parser = new JsonParser(json, 0);
        Object value = parser.readValue(0);
        parser.skipWhitespace();
        if (!parser.atEnd()) throw parser.error("trailing data");
        if (!(value instanceof Map)) throw new IOException("ASK_JSON_TYPE: frame object");
        Map<String, Object> fields = (Map<String, Object>) value;
        String type = WishwareHelpers.requireJsonString(fields.get("type"), "type");
        switch (type) {
            case "ready":
                WishwareHelpers.requireJsonFields(fields, type, Set.of("type", "session_id"), Set.of());
                return new ServerEvent(1, "", "", "", "", "", field(fields, "session_id"));
            case "accepted":
                WishwareHelpers.requireJsonFields(fields, type, Set.of("type", "request_id"), Set.of());
                return new ServerEvent(2, field(fields, "request_id"), "", "", "", "", "");
            case "delta":
                WishwareHelpers.requireJsonFields(fields, type, Set.of("type", "request_id", "text"), Set.of());
                return new ServerEvent(3, field(fields, "request_id"), field(fields, "text"), "", "", "", "");
            case "message":
                WishwareHelpers.requireJsonFields(fields, type, Set.of("type", "delivery_id", "text"), Set.of("request_id"));
                return new ServerEvent(4, field(fields, "request_id"), "", field(fields, "text"), field(fields, "delivery_id"), "", "");
            case "error":
                WishwareHelpers.requireJsonFields(fields, type, Set.of("type", "error"), Set.of("request_id"));
                return new ServerEvent(5, field(fields, "request_id"), "", "", "", field(fields, "error"), "");
            default:
                return new ServerEvent(6, "", "", "", "", "", "");
        }
    }

    public static String field(Map<String, Object> fields, String name) throws IOException {
        return fields.containsKey(name) ? WishwareHelpers.requireJsonString(fields.get(name), name) : "";
    }
}
