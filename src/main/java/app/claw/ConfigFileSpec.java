package app.claw;

/** One editable config file: its name under config/, a title and a short description. */
public final class ConfigFileSpec {
    public final String fileName;
    public final String title;
    public final String description;

    public ConfigFileSpec(String fileName, String title, String description) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
    }
}
