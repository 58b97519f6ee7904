package app.assets;

import java.util.Comparator;

/**
 * Sorts oldest first by updatedAt, with requestId breaking ties so the order is the same on every
 * run.
 */
public final class UpdatedAtComparator implements Comparator {
    // 0 compares install records, any other value compares launch jobs
    public final int mode;

    public UpdatedAtComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        // The mode decides the cast, so a list of the wrong element type fails with
        // ClassCastException.
        switch (this.mode) {
            case 0:
                InstallJob first = (InstallJob) left;
                InstallJob second = (InstallJob) right;
                int result = Long.compare(first.getUpdatedAt(), second.getUpdatedAt());
                if (result == 0) {
                    return first.getRequestId().compareTo(second.getRequestId());
                }
                return result;
            default:
                LaunchJob first2 = (LaunchJob) left;
                LaunchJob second2 = (LaunchJob) right;
                // A missing or unparsable updatedAt counts as 0, which sorts that job before every
                // timestamped one.
                long j1 = 0;
                try {
                    j1 = Long.parseLong(first2.statusProperties.getProperty("updatedAt", "0")
                                              );
                } catch (NumberFormatException e) {
                }
                long j2 = 0;
                try {
                    j2 = Long.parseLong(second2.statusProperties.getProperty("updatedAt", "0")
                                              );
                } catch (NumberFormatException e) {
                }
                int result2 = Long.compare(j1, j2);
                if (result2 == 0) {
                    return first2.requestId.compareTo(second2.requestId);
                }
                return result2;
        }
    }
}
