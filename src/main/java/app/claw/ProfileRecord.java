/*
 * Holds a JSONObject together with the ConfigFileSpec it came from, plus a reference and a detail
 * string. sourceKind takes the spec's title and sourcePath takes its description.
 */
package app.claw;

import org.json.JSONObject;

public final class ProfileRecord {
    public final String sourceName;
    public final String sourceKind;
    public final String sourcePath;
    public final JSONObject data;
    public final String reference;
    public final String detail;

    public ProfileRecord(ConfigFileSpec source, JSONObject data, String reference, String detail) {
        this.sourceName = source.fileName;
        this.sourceKind = source.title;
        this.sourcePath = source.description;
        this.data = data;
        this.reference = reference;
        this.detail = detail;
    }
}
