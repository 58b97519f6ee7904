/*
 * Persists well state to a private preferences file opened on the application context, so the file
 * is reached the same way whichever activity is passed in.
 */
package app.alvilia;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrarix.wishware.WishwareActivity;

public final class ManaWellStore {
    public final SharedPreferences preferences;

    public ManaWellStore(WishwareActivity activity) {
        this.preferences = activity.getApplicationContext()
                .getSharedPreferences("wishware_mana_well", Context.MODE_PRIVATE);
    }

    /**
     * Writing initialized together with the values lets a reader tell saved state from defaults;
     * apply writes asynchronously.
     */
    public void saveState(long spentToday, long well, String usageDay) {
        this.preferences.edit()
                .putBoolean("initialized", true)
                .putString("usage_day", usageDay)
                .putLong("spent_today", spentToday)
                .putLong("well", well)
                .apply();
    }

}
