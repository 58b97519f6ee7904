package assets;

/** Maps a 1-based status code to the 0-based position that SettingsActivity switches on. */
public abstract class Ordinals {
    public static int ordinal(int code) {
        return code - 1;
    }
}
