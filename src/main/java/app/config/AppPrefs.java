/*
 * Wraps one private SharedPreferences file, whose name is picked by the constructor overload, and
 * offers a static check that normalizes API key input before it is used.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalrarix.wishware.SettingsActivity;

public final class AppPrefs {
    public final SharedPreferences prefs;

    /**
     * Trims the key, then rejects it unless it starts with the fixed prefix, is 8 to 512
     * characters long and has no inner whitespace or control characters; for example "  gsk_abcd
     * " is returned as "gsk_abcd". A null argument throws NullPointerException.
     */
    public static String validateApiKey(String apiKey) {
        String trimmed = apiKey.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException("WHISPER_KEY_EMPTY");
        if (!trimmed.startsWith("gsk_") || trimmed.length() < 8 || trimmed.length() > 512) throw new IllegalArgumentException("WHISPER_KEY_INVALID");
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) throw new IllegalArgumentException("WHISPER_KEY_INVALID");
        }
        return trimmed;
    }

    public AppPrefs(Activity activity) {
        prefs = activity.getApplicationContext().getSharedPreferences("wishware_terminal", Context.MODE_PRIVATE);
    }

    /**
     * Overloads are resolved at compile time, so a reference typed as SettingsActivity selects
     * this file and a plain Activity reference selects the other one.
     */
    public AppPrefs(SettingsActivity activity) {
        prefs = activity.getApplicationContext().getSharedPreferences("wishware_visual_effects", Context.MODE_PRIVATE);
    }
}
