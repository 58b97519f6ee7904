/*
 * Describes one configuration key for display: its label, help text, upstream flag, allowed values
 * and optional numeric bounds.
 */
package app.claw;

import java.util.Collections;
import java.util.List;

public final class SettingInfo {
    public final String label;
    public final String description;
    public final boolean upstream;
    public final List<String> options;
    public final Long minValue;
    public final Long maxValue;

    public SettingInfo(
            String label,
            String description,
            boolean upstream,
            List<String> options,
            Long minValue,
            Long maxValue) {
        this.label = label;
        this.description = description;
        this.upstream = upstream;
        // Read-only view of the given list. SettingsCatalog passes an empty list for keys without
        // fixed choices, and null bounds for keys without a range.
        this.options = Collections.unmodifiableList(options);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
