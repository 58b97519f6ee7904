/*
 * Holds one chat row for MessageAdapter: int state and action codes in the ranges StateParsers
 * returns, an outbound state, the text and three identifier strings. The constructor maps
 * crosswise, storing messageId as detail, clientId as deliveryId and conversationId as requestId.
 */
package chat;

public final class ChatMessage {
    public String deliveryId;
    public final String requestId;
    public String detail;
    public int outboundState;
    public int state;
    public String text;
    public int action;

    public ChatMessage(int state, String text, String messageId, int action, String clientId, String conversationId, int outboundState) {
        // Null strings and zero codes are rejected. Empty text is accepted. Only requestId is
        // final.
        if (state == 0 || text == null || messageId == null || action == 0 || clientId == null || conversationId == null || outboundState == 0) {
            throw new IllegalArgumentException("CHAT_MESSAGE_INVALID");
        }
        this.state = state;
        this.text = text;
        this.detail = messageId;
        this.action = action;
        this.deliveryId = clientId;
        this.requestId = conversationId;
        this.outboundState = outboundState;
    }
}
