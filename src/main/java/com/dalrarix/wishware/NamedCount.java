package com.dalrarix.wishware;

/**
 * Immutable pair of a name and its count.
 */
public final class NamedCount {

    public final String name;
    public final int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

}
