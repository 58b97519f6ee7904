/*
 * Deferred write of one form control's value into the config JSON. Kind 0 reads a Switch as a
 * boolean, and any other kind reads a Spinner's selected item as a string. Both pass json, key,
 * array and index unchanged to ClawConfigActivity.writeValue.
 */
package com.dalrarix.wishware;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the value of a switch or spinner back into the config JSON.
 */
public final class ClawConfigValueApplier implements ValueApplier {
    /**
     * 0 for a Switch; any other value treats field as a Spinner.
     */
    public final int kind;

    public final JSONArray array;
    public final String key;
    public final JSONObject json;
    /**
     * Must be a Switch when kind is 0 and a Spinner otherwise, or the cast in apply throws
     * ClassCastException.
     */
    public final View field;
    public final int index;

    public ClawConfigValueApplier(ClawConfigActivity activity, JSONObject json, String key, JSONArray array, int index, View field, int kind) {
        this.kind = kind;
        this.json = json;
        this.key = key;
        this.array = array;
        this.index = index;
        this.field = field;
    }

    @Override
    public final void apply() throws IOException {
        switch (kind) {
            case 0:
                final Switch toggle = (Switch) field;
                ClawConfigActivity.writeValue(json, key, array, index, toggle.isChecked());
                return;
            default:
                final Spinner spinner = (Spinner) field;
                ClawConfigActivity.writeValue(
                        json,
                        key,
                        array,
                        index,
                        String.valueOf(spinner.getSelectedItem())
                );
                return;
        }
    }
}
