package app.dispatch;

import java.io.IOException;

/**
 * Checks the frame order of one request: state 1 waits for ready of this session, 2 ready,
 * 3 accepted or streaming, 4 done (message or error). A frame out of order fails the request.
 */
public final class StreamReceiver {
    public final String sessionId;
    public final String requestId;
    public int state = 1;

    public StreamReceiver(String sessionId, String requestId) {
        this.sessionId = sessionId;
        this.requestId = requestId;
    }

    public synchronized void onFrame(ServerEvent event) throws IOException {
        if (state == 1) {
            if (event.type == 1 && sessionId.equals(event.sessionId)) {
                state = 2;
                return;
            }
        } else if (state == 2 || state == 3) {
            // A ready replayed by a later stream and an ignorable frame change nothing.
            if (event.type == 1 || event.type == 6) return;
            if (event.type == 2 || event.type == 3) {
                state = 3;
                return;
            }
            if (event.type == 4 || event.type == 5) {
                state = 4;
                return;
            }
        }
        throw new IOException("LOCAL_WS_PROTOCOL_VIOLATION");
    }
}
