/*
 * Writes one edited text field into a JSON config later, when apply() is called. apply() reads the
 * EditText and rejects text over the size limit with an IOException naming the label. Otherwise it
 * hands the text to ClawConfigActivity.writeValue with the target, path, array and index captured
 * at construction.
 */
package com.dalrarix.wishware;

import android.widget.EditText;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigStringSaver implements ValueApplier {

    public final EditText input;
    public final String label;
    public final JSONObject target;
    public final String path;
    public final JSONArray stringArray;
    public final int stringIndex;
    public ConfigStringSaver(ClawConfigActivity clawConfigActivity, EditText editStringInput, String label, JSONObject target, String path, JSONArray stringArray, int stringIndex) {
        this.input = editStringInput;
        this.label = label;
        this.target = target;
        this.path = path;
        this.stringArray = stringArray;
        this.stringIndex = stringIndex;
    }
    @Override
    public void apply() throws IOException {
        String text = input.getText().toString();
        // The limit counts UTF-16 chars, not bytes: 16 * 1024 = 16384 passes and 16385 throws
        // before anything is written.
        if (text.length() > 16 * 1024) {
            throw new IOException("FLOOFCLAW_CONFIG_STRING_TOO_LARGE: " + label);
        }
        ClawConfigActivity.writeValue(
            this.target,
            this.path,
            this.stringArray,
            this.stringIndex,
            text
        );
    }
}
