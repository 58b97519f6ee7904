/*
 * Gives a long key per object: kind 0 reads a StampedMap timestamp, and any other kind reads an
 * AppInstallRecord installedAt.
 */
package app.claw;

import java.util.function.ToLongFunction;

public final class LongKeyExtractor implements ToLongFunction<Object> {
    public final int kind;

    public LongKeyExtractor(int kind){this.kind=kind;}

    @Override public final long applyAsLong(Object v){
        switch (kind) {
            case 0:
                return ((StampedMap) v).timestamp;
            default:
                return ((AppInstallRecord) v).installedAt;
        }
    }
}
