/*
 * Orders install or launch jobs by their updatedAt timestamp, ascending, and breaks ties by
 * request ID, so the pruning code meets the oldest jobs first.
 */
package app.assets;

import java.util.Comparator;

public final class UpdatedAtComparator implements Comparator {
    // 0 compares install records, any other value compares launch jobs
    public final int mode;

    public UpdatedAtComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 0:
                InstallJob first = (InstallJob) left;
                InstallJob second = (InstallJob) right;
                // InstallJob.getUpdatedAt already maps a missing or bad timestamp to 0.
                int result = Long.compare(first.getUpdatedAt(), second.getUpdatedAt());
                if (result == 0) {
                    return first.getRequestId().compareTo(second.getRequestId());
                }
                return result;
            default:
                LaunchJob firstLaunch = (LaunchJob) left;
                LaunchJob secondLaunch = (LaunchJob) right;
                // Launch jobs parse the timestamp here with the same fallback: missing or
                // unparsable values count as 0, so those jobs sort first.
                long firstUpdatedAt = 0;
                try {
                    firstUpdatedAt = Long.parseLong(firstLaunch.statusProperties.getProperty("updatedAt", "0")
                                              );
                } catch (NumberFormatException e) {
                }
                long secondUpdatedAt = 0;
                try {
                    secondUpdatedAt = Long.parseLong(secondLaunch.statusProperties.getProperty("updatedAt", "0")
                                              );
                } catch (NumberFormatException e) {
                }
                int launchOrder = Long.compare(firstUpdatedAt, secondUpdatedAt);
                // Equal timestamps fall back to String order of the request IDs, so job-a comes
                // before job-b, keeping the sort deterministic.
                if (launchOrder == 0) {
                    return firstLaunch.requestId.compareTo(secondLaunch.requestId);
                }
                return launchOrder;
        }
    }
}
