/*
 * Decrements an int by one and clamps at zero, so 3 gives 2 and 0 stays 0.
 */
package com.dalrarix.wishware;

import java.util.function.IntUnaryOperator;

public final class ActivityCountDecrement implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int value) {
        return Math.max(0, value - 1);
    }
}
