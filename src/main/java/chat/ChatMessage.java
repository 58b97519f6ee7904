package chat;

public final class ChatMessage {
    public String clientId;
    public final String conversationId;
    public String messageId;
    public int outboundState;
    public int state;
    public String text;
    public int action;

    public ChatMessage(int state, String text, String messageId, int action, String clientId, String conversationId, int outboundState) {
        // Null strings and zero codes are rejected. Empty text is accepted. Only conversationId is
        // final.
        if (state == 0 || text == null || messageId == null || action == 0 || clientId == null || conversationId == null || outboundState == 0) {
            throw new IllegalArgumentException("CHAT_MESSAGE_INVALID");
        }
        this.state = state;
        this.text = text;
        this.messageId = messageId;
        this.action = action;
        this.clientId = clientId;
        this.conversationId = conversationId;
        this.outboundState = outboundState;
    }
}
