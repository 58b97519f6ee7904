package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The id, length and envelope rules that the chat send path rests on. */
public class SharedValidationTest {

    private static void assertRejected(Runnable check, String code) {
        try {
            check.run();
            fail("expected " + code);
        } catch (IllegalArgumentException e) {
            assertEquals(code, e.getMessage());
        }
    }

    @Test
    public void identifiersAllowOnlyTheGatewayCharacterSetUpTo127() {
        String longest = "a".repeat(127);
        assertEquals(longest, Validation.requireIdentifier(longest, "session_id"));
        assertEquals("sess_w.1:a-b", Validation.requireIdentifier("sess_w.1:a-b", "session_id"));
        assertRejected(() -> Validation.requireIdentifier(longest + "a", "session_id"), "SESSION_ID_INVALID");
        assertRejected(() -> Validation.requireIdentifier("", "session_id"), "SESSION_ID_INVALID");
        assertRejected(() -> Validation.requireIdentifier("a b", "message_id"), "MESSAGE_ID_INVALID");
        assertRejected(() -> Validation.requireIdentifier(null, "message_id"), "MESSAGE_ID_INVALID");
        assertEquals("", Validation.optionalIdentifier(null, "after_delivery_id"));
        assertEquals("", Validation.optionalIdentifier("", "after_delivery_id"));
        assertRejected(() -> Validation.optionalIdentifier("d/1", "after_delivery_id"), "AFTER_DELIVERY_ID_INVALID");
    }

    @Test
    public void limitsCountCharactersOrUtf8Bytes() {
        Validation.requireMaxLength(3, "abc", "TOO_LARGE");
        assertRejected(() -> Validation.requireMaxLength(3, "abcd", "TOO_LARGE"), "TOO_LARGE");
        Validation.requireMaxBytes(4, "\u00e9\u00e9", "MESSAGE_TOO_LARGE");
        assertRejected(() -> Validation.requireMaxBytes(3, "\u00e9\u00e9", "MESSAGE_TOO_LARGE"), "MESSAGE_TOO_LARGE");
    }

    @Test
    public void envelopeBodyNeedsTextAndNoControlCharacters() {
        LocalProtocol.validateEnvelope("msg_1", "chat_main", "line one\n\tline two\r\n");
        assertRejected(() -> LocalProtocol.validateEnvelope("msg_1", "chat_main", " \n\t"), "USER_BODY_EMPTY");
        assertRejected(() -> LocalProtocol.validateEnvelope("msg_1", "chat_main", "ring\u0007"), "USER_BODY_INVALID");
    }
}
