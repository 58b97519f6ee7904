package app.claw;

/** A validated bus event, ready for "fclaw bus publish". ref may be null. */
public final class EventEnvelope {
    public final String type;
    public final String channel;
    public final String adapterId;
    public final String contextId;
    public final String ref;
    public final String payload;

    public EventEnvelope(String type, String channel, String adapterId, String contextId,
            String ref, String payload) {
        this.type = type;
        this.channel = channel;
        this.adapterId = adapterId;
        this.contextId = contextId;
        this.ref = ref;
        this.payload = payload;
    }
}
