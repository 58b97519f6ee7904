/*
 * Orders Integer values ascending through a raw Comparator that casts both arguments.
 */
package app.claw;

import java.util.Comparator;

public final class IntegerComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ((Integer) a).compareTo((Integer) b);
    }
}
