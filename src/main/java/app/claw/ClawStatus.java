package app.claw;

/**
 * One reading of the FloofClaw gateway, as GatewayManager reports it. restartAttempt and
 * restartBackoff hold the gateway's active runs and active jobs; healthCode is the reactor's
 * module error count; stale marks a gateway process found without its control state.
 */
public final class ClawStatus {
    public final boolean running;
    public final long pid;
    public final String loopId;
    public final int restartAttempt;
    public final int restartBackoff;
    public final long healthCode;
    public final String lastFailure;
    public final String recentLog;
    public final boolean stale;

    public ClawStatus(boolean running, long pid, String loopId, int restartAttempt, int restartBackoff,
            long healthCode, String lastFailure, String recentLog, boolean stale) {
        this.running = running;
        this.pid = pid;
        this.loopId = loopId;
        this.restartAttempt = restartAttempt;
        this.restartBackoff = restartBackoff;
        this.healthCode = healthCode;
        this.lastFailure = lastFailure;
        this.recentLog = recentLog;
        this.stale = stale;
    }

    /** Running under a real pid, with no module errors and no orphaned process. */
    public boolean isHealthy() {
        return running && pid > 1L && healthCode == 0L && !stale;
    }
}
