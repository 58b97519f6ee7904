package app.home.magic;

/**
 * One row of the home screen's recent activity: the app, what happened, when, the app's version,
 * and the badge glyph and color.
 */
public final class RecentActivityItem {
    public final String title;
    public final String detail;
    public final String time;
    public final String version;
    public final String glyph;
    public final int color;

    public RecentActivityItem(String title, String detail, String time, String version,
                              String glyph, int color) {
        this.title = title;
        this.detail = detail;
        this.time = time;
        this.version = version;
        this.glyph = glyph;
        this.color = color;
    }
}
