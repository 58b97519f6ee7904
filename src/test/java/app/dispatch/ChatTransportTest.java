/*
 * Checks the local chat stream in two layers. ServerEvent.parse turns one JSON frame into a typed
 * event and throws IOException on a frame of the wrong shape. StreamReceiver, bound to one session
 * id and one request id, takes frames only in its expected order and refuses the rest with
 * LOCAL_WS_PROTOCOL_VIOLATION.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ChatTransportTest {

    /**
     * Parsing sits inside the try, so a parse failure is also caught and passes only if it carries
     * the same code.
     */
    private static void assertRefused(StreamReceiver receiver, String frame) throws IOException {
        try {
            receiver.onFrame(ServerEvent.parse(frame));
            fail(frame);
        } catch (IOException expected) {
            assertEquals("LOCAL_WS_PROTOCOL_VIOLATION", expected.getMessage());
        }
    }

    @Test
    public void serverFramesAreStrictAndInOrder() throws IOException {
        assertEquals(6, ServerEvent.parse("{\"type\":\"ping\"}").type);
        // An error frame without request_id parses with an empty requestId.
        assertEquals("", ServerEvent.parse("{\"type\":\"error\",\"error\":\"CURSOR_EXPIRED\"}").requestId);
        // Each bad frame fails to parse: a delta without text, an extra field, trailing content
        // after the object, a non-string error, and a top-level array.
        for (String bad : new String[] {"{\"type\":\"delta\",\"request_id\":\"r1\"}",
                "{\"type\":\"accepted\",\"request_id\":\"r1\",\"extra\":1}",
                "{\"type\":\"ready\",\"session_id\":\"s1\"} {}", "{\"type\":\"error\",\"error\":7}",
                "[\"ready\"]"}) {
            try {
                ServerEvent.parse(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
        StreamReceiver receiver = new StreamReceiver("s1", "r1");
        // Before ready, even a frame for the right request is refused, as is a ready for another
        // session.
        assertRefused(receiver, "{\"type\":\"accepted\",\"request_id\":\"r1\"}");
        assertRefused(receiver, "{\"type\":\"ready\",\"session_id\":\"s2\"}");
        receiver.onFrame(ServerEvent.parse("{\"type\":\"ready\",\"session_id\":\"s1\"}"));
        receiver.onFrame(ServerEvent.parse("{\"type\":\"delta\",\"request_id\":\"r1\",\"text\":\"h\"}"));
        // A repeated ready for the same session after a delta is accepted.
        receiver.onFrame(ServerEvent.parse("{\"type\":\"ready\",\"session_id\":\"s1\"}"));
        receiver.onFrame(ServerEvent.parse("{\"type\":\"message\",\"request_id\":\"r1\",\"delivery_id\":\"d.1\",\"text\":\"hi\"}"));
        assertEquals(4, receiver.state);
        // Once the final message has arrived, later frames for the request are refused.
        assertRefused(receiver, "{\"type\":\"delta\",\"request_id\":\"r1\",\"text\":\"late\"}");
    }
}
