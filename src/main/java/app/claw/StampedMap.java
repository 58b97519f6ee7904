/*
 * Pairs a long timestamp with an insertion-ordered map; LongKeyExtractor kind 0 reads the
 * timestamp.
 */
package app.claw;

import java.util.LinkedHashMap;

public final class StampedMap {
    public final LinkedHashMap<String,Object> value;public final long timestamp;
    public StampedMap(long timestamp,LinkedHashMap<String,Object> value){this.timestamp=timestamp;this.value=value;}
}
