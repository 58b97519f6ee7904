package app.home.magic;

/**
 * Marker for the listener that HomeMagicSurfaceView keeps as its status listener; readers cast it
 * to the implementation they expect (HomeInstallListener).
 */
public interface FallbackListener {
}
