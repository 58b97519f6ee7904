/*
 * Immutable snapshot of one maintenance record that ClawStateStore reads from disk, writes back
 * and returns from updateMaintenance.
 */
package app.claw;

/** Status values: 1 IDLE, 2 RUNNING, 3 SUCCEEDED, 4 FAILED. */
public final class MaintenanceState {
        public final long revision;
        public final int status;
        public final boolean restoreRunning;
        public final String failure;
        public final String detail;
        public final long updatedAtMs;

        public MaintenanceState(
                long revision,
                int status,
                boolean restoreRunning,
                String failure,
                String detail,
                long updatedAtMs) {
            this.revision = revision;
            this.status = status;
            this.restoreRunning = restoreRunning;
            this.failure = failure;
            this.detail = detail;
            this.updatedAtMs = updatedAtMs;
        }

        /**
         * Returned for any absent or invalid file: revision 0 and status IDLE, so
         * updateMaintenance, which requires RUNNING, changes nothing until a run is stored.
         */
        public static MaintenanceState defaultState() {
            return new MaintenanceState(0, 1, false, "",
                    "no maintenance requested", 0);
        }
    }
