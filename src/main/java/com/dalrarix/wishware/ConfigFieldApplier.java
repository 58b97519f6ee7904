/*
 * Parses a number typed into a field and writes it into the config JSON at the stored key, path
 * and index. The type of `currentValue` selects decimal or integer parsing. Any parse failure or
 * bounds violation surfaces as an IOException naming the field label.
 */
package com.dalrarix.wishware;

import android.widget.EditText;

import app.claw.SettingInfo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigFieldApplier implements ValueApplier {

    public final JSONObject config;
    public final String key;
    public final JSONArray path;
    public final int index;
    public final EditText inputField;
    public final Object currentValue;
    public final SettingInfo bounds;
    public final String label;

    public ConfigFieldApplier(ClawConfigActivity activity, JSONObject config, String key,
                              JSONArray path, int index, EditText inputField,
                              Object currentValue, SettingInfo bounds, String label) {
        this.config = config;
        this.key = key;
        this.path = path;
        this.index = index;
        this.inputField = inputField;
        this.currentValue = currentValue;
        this.bounds = bounds;
        this.label = label;
    }

    @Override
    public final void apply() throws IOException {
        SettingInfo info = bounds;

        String raw = inputField.getText().toString();
        // `currentValue` must be a Number; its type decides how the text is parsed.
        Number sample = (Number) currentValue;

        String trimmed = raw.trim();
        Number parsed;
        try {
            if (sample instanceof Double || sample instanceof Float) {
                double decimal = Double.parseDouble(trimmed);
                // NaN and infinity are rejected; the min and max checks below run only on the
                // integer path.
                if (!Double.isFinite(decimal)) throw new NumberFormatException();
                parsed = decimal;
            } else {
                long integer = Long.parseLong(trimmed);
                // A null bound means that side is unlimited; a value outside the bounds is turned
                // into the same error as bad text.
                if (info.minValue != null && integer < info.minValue) throw new NumberFormatException();
                if (info.maxValue != null && integer > info.maxValue) throw new NumberFormatException();
                // An Integer sample keeps an int when the value fits, so " 42 " becomes int 42;
                // larger values, or a Long sample, stay long.
                if (sample instanceof Integer && integer >= Integer.MIN_VALUE && integer <= Integer.MAX_VALUE) {
                    parsed = (int) integer;
                } else {
                    parsed = integer;
                }
            }
        } catch (NumberFormatException ex) {
            throw new IOException("FLOOFCLAW_CONFIG_VALUE_INVALID: " + label);
        }

        ClawConfigActivity.writeValue(config, key, path, index, parsed);
    }

}
