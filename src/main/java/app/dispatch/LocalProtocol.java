package app.dispatch;

/**
 * Rules for a chat message envelope sent to the local gateway. ApkInstallWorker's chat
 * constructor has already checked the ids and the lengths.
 */
public abstract class LocalProtocol {

    /**
     * The body must hold some non-blank text, and no control character other than tab, line feed
     * and carriage return. Throws IllegalArgumentException, which ChatSession.send reports.
     */
    public static void validateEnvelope(String messageId, String contextId, String body) {
        if (body.trim().isEmpty()) {
            throw new IllegalArgumentException("USER_BODY_EMPTY");
        }
        for (int index = 0; index < body.length(); index++) {
            char c = body.charAt(index);
            if (Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r') {
                throw new IllegalArgumentException("USER_BODY_INVALID");
            }
        }
    }
}
