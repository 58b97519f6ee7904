/*
 * Immutable code, title and message triple; a null message is stored as "" so readers never see a
 * null message.
 */
package app.claw;

public final class StatusMessage {
        public final String code;
        public final String title;
        public final String message;

        public StatusMessage(String code, String title, String message) {
            this.code = code;
            this.title = title;
            this.message = message == null ? "" : message;
        }
    }
