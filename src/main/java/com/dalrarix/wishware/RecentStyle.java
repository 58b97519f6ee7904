package com.dalrarix.wishware;

/**
 * Immutable pair of a glyph and its color.
 */
public final class RecentStyle {

    public final String glyph;
    public final int color;

    public RecentStyle(String glyph, int color) {
        this.glyph = glyph;
        this.color = color;
    }

}
