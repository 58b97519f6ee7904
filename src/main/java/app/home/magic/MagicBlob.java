package app.home.magic;

/**
 * Ellipse description with an origin, separate horizontal and vertical radii, and a compact flag.
 */
public final class MagicBlob {
    public final float originX;
    public final float originY;
    public final float radiusX;
    public final float radiusY;
    public final boolean compact;

    public MagicBlob(float originX, float originY, float radiusX, float radiusY, boolean compact) {
        this.originX = originX;
        this.originY = originY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.compact = compact;
    }
}
