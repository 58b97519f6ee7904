/*
 * Holds an immutable snapshot of the remote SSH settings and their state, filled in by a single
 * constructor call. statusText turns the numeric state into a one-line label.
 */
package app.ui;

public final class RemoteStatus {
    public final int state;
    public final boolean enabled;
    public final boolean active;
    public final String address;
    public final int port;
    public final String token;
    public final int maxClients;
    public final int clientCount;
    public final String hostName;
    public final String userName;

	public RemoteStatus(int state, boolean enabled, boolean active, String address, int port, String token, int maxClients, int clientCount, String hostName, String userName) {
        this.state = state;
        this.enabled = enabled;
        this.active = active;
        this.address = address;
        this.port = port;
        this.token = token;
        this.maxClients = maxClients;
        this.clientCount = clientCount;
        this.hostName = hostName;
        this.userName = userName;
    }

    /**
     * Only states 4, 5 and 6 have their own labels, and any other value reads as off. In state 6
     * the noun is pluralised by count: 1 gives "1 client", while 0 or 2 give "0 clients" or "2
     * clients".
     */
    public final String statusText() {
        if (state == 6) {
            return "Remote SSH connected: " + clientCount + " client" + (clientCount == 1 ? "" : "s");
        }
        if (state == 5) {
            return "Remote SSH on";
        }
        if (state == 4) {
            return "Remote SSH starting";
        }
        return "Remote SSH off";
    }
}
