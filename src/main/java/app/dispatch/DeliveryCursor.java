package app.dispatch;

/**
 * Two strings whose meaning depends on kind. Kind 0 is where a chat stream resumes: a session id
 * and the delivery id after which the gateway replays. Kind 1 is an Alvilia code exchange: the
 * access token and the flooflytics account id. The fields of the other kind are "".
 */
public final class DeliveryCursor {
    public final String sessionId;
    public final String afterDeliveryId;
    public final String credential;
    public final String flooflyticsId;

    public DeliveryCursor(int kind, String first, String second) {
        boolean chat = kind == 0;
        sessionId = chat ? first : "";
        afterDeliveryId = chat ? second : "";
        credential = chat ? "" : first;
        flooflyticsId = chat ? "" : second;
    }
}
