/*
 * Immutable snapshot of the supervision intent that ClawStateStore persists: the desired status, a
 * revision that callers pass back for compare-and-set updates, the last observed process, and the
 * restart count and backoff with a failure code and detail.
 */
package app.claw;

/** Desired status values: 1 RUNNING, 2 STOPPED. */
public final class SupervisionState {
        public final int status;
        public final long revision;
        public final boolean observedRunning;
        /**
         * Nonzero only while observedRunning is true; ClawStateStore reads and
         * recordObservedRunning require it to be above 1 in that case.
         */
        public final long observedPid;
        /**
         * ClawStateStore keeps this within 0 to 3, both in requestSupervision and when reading the
         * file.
         */
        public final int restartAttempt;
        public final long backoffUntilMs;
        /**
         * Either "" or a code matching ClawStateStore.validateFailureCode once it has passed
         * through a read or a write.
         */
        public final String failure;
        public final String detail;
        public final long updatedAtMs;

        public SupervisionState(
                int status,
                long revision,
                boolean observedRunning,
                long observedPid,
                int restartAttempt,
                long backoffUntilMs,
                String failure,
                String detail,
                long updatedAtMs) {
            this.status = status;
            this.revision = revision;
            this.observedRunning = observedRunning;
            this.observedPid = observedPid;
            this.restartAttempt = restartAttempt;
            this.backoffUntilMs = backoffUntilMs;
            this.failure = failure;
            this.detail = detail;
            this.updatedAtMs = updatedAtMs;
        }

        /**
         * Returned for any absent or invalid file: desired STOPPED at revision 0, so the first
         * bumpRevision yields revision 1.
         */
        public static SupervisionState defaultState() {
            return new SupervisionState(
                    2,
                    0L,
                    false,
                    0L,
                    0,
                    0L,
                    "",
                    "not yet supervised",
                    0L);
        }
    }
