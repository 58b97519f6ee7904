package app.claw;

import java.util.LinkedHashMap;

/**
 * The "wishware.<key>: value" fields of one affair note, and whether the note had such lines
 * (tagged) or a bad one (malformed).
 */
public final class NoteFields {
    public final LinkedHashMap<String, String> fields;
    public final boolean tagged;
    public final boolean malformed;

    public NoteFields(LinkedHashMap<String, String> fields, boolean tagged, boolean malformed) {
        this.fields = fields;
        this.tagged = tagged;
        this.malformed = malformed;
    }

    /**
     * A complete note is a well-formed app snapshot: kind "app" with a snapshot_version and a
     * project_id.
     */
    public boolean isComplete() {
        return tagged && !malformed && "app".equals(fields.get("kind"))
                && !isEmpty(fields.get("snapshot_version")) && !isEmpty(fields.get("project_id"));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
