/*
 * Turns enum constant names given as strings into 1-based int codes. Each parser matches names
 * exactly and case-sensitively, throws NullPointerException on null and throws
 * IllegalArgumentException on any unknown name. So no parser ever returns 0, the value
 * ChatMessage's constructor rejects. Codes from different parsers overlap and must not be mixed.
 */
package chat;

public abstract class StateParsers {
    /**
     * The adapter reads these codes directly. 1 disables a final reply row, 2 shows the Alvilia
     * button, and 3 shows the retry button on error rows.
     */
    public static int parseAction(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        // "NONE" is also accepted by parseOutboundState and parseCompletedPage, and each of them
        // maps it to 1 as well.
        if (name.equals("NONE")) {
            return 1;
        }
        if (name.equals("OPEN_ALVILIA_SETUP")) {
            return 2;
        }
        if (name.equals("RETRY_PROMPT")) {
            return 3;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.chat.ChatMessage.Action.".concat(name));
    }

    /**
     * Returns 1 to 5. ChatMessage stores the result as outboundState, which MessageAdapter never
     * reads.
     */
    public static int parseOutboundState(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("NONE")) {
            return 1;
        }
        if (name.equals("QUEUED")) {
            return 2;
        }
        if (name.equals("ACCEPTED")) {
            return 3;
        }
        if (name.equals("COMPLETED")) {
            return 4;
        }
        if (name.equals("FAILED")) {
            return 5;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.chat.ChatMessage.OutboundState.".concat(name));
    }

    /**
     * The adapter depends on these numbers. 1 gives a user bubble, 2 the waiting indicator, 4 a
     * possible Alvilia button, and 5 an error row.
     */
    public static int parseState(String name) {
        // Case matters: "assistant_final" is rejected, and only "ASSISTANT_FINAL" gives 4.
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("USER")) {
            return 1;
        }
        if (name.equals("ASSISTANT_PENDING")) {
            return 2;
        }
        if (name.equals("ASSISTANT_STREAMING")) {
            return 3;
        }
        if (name.equals("ASSISTANT_FINAL")) {
            return 4;
        }
        if (name.equals("ASSISTANT_ERROR")) {
            return 5;
        }
        if (name.equals("ASSISTANT_STOPPED")) {
            return 6;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.chat.ChatMessage.State.".concat(name));
    }

    /**
     * Returns 1 to 5 for the onboarding page names below.
     */
    public static int parseCompletedPage(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("NONE")) {
            return 1;
        }
        if (name.equals("WELCOME")) {
            return 2;
        }
        if (name.equals("PREPARING")) {
            return 3;
        }
        if (name.equals("KEYS_INTRO")) {
            return 4;
        }
        if (name.equals("CREDENTIALS")) {
            return 5;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.onboarding.OnboardingStateStore.CompletedPage.".concat(name));
    }

    /**
     * Returns 1 to 4. Here "FAILED" gives 4, while parseOutboundState maps the same name to 5.
     */
    public static int parseMaintenanceStatus(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("IDLE")) {
            return 1;
        }
        if (name.equals("RUNNING")) {
            return 2;
        }
        if (name.equals("SUCCEEDED")) {
            return 3;
        }
        if (name.equals("FAILED")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.runtime.ClawMaintenanceState.Status.".concat(name));
    }

    /**
     * Accepts only two names, giving 1 for "RUNNING" and 2 for "STOPPED".
     */
    public static int parseSupervisorDesired(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("RUNNING")) {
            return 1;
        }
        if (name.equals("STOPPED")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.runtime.ClawSupervisorState.Desired.".concat(name));
    }

    /**
     * Returns 1 to 10, the widest range here. "FAILED" gives 10, "IDLE" gives 1, and "RUNNING" is
     * not accepted here although parseMaintenanceStatus accepts it.
     */
    public static int parseUpdateStatus(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("IDLE")) {
            return 1;
        }
        if (name.equals("CHECKING")) {
            return 2;
        }
        if (name.equals("UP_TO_DATE")) {
            return 3;
        }
        if (name.equals("DOWNLOADING")) {
            return 4;
        }
        if (name.equals("READY")) {
            return 5;
        }
        if (name.equals("PERMISSION_REQUIRED")) {
            return 6;
        }
        if (name.equals("COMMITTED")) {
            return 7;
        }
        if (name.equals("INSTALLER_OPEN")) {
            return 8;
        }
        if (name.equals("INSTALLED")) {
            return 9;
        }
        if (name.equals("FAILED")) {
            return 10;
        }
        throw new IllegalArgumentException("No enum constant com.dalrarix.wishware.update.UpdateStateStore.Status.".concat(name));
    }
}
