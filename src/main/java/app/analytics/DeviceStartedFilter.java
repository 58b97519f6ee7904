package app.analytics;

import java.util.function.Predicate;

/** Matches any stored {@code device.started ...} marker. */
public final class DeviceStartedFilter implements Predicate {
    @Override
    public final boolean test(Object value) {
        // The trailing space keeps other markers from matching. Entries must be Strings; anything
        // else throws ClassCastException.
        return ((String) value).startsWith("device.started ");
    }
}
