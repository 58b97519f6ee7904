/*
 * Switch listener for settings. Mode 0 sends the new checked value to SettingsActionTask 0 on the
 * settings executor, which commits add_more_heart. Any other mode stores submit_ripple_enabled
 * directly with apply().
 */
package com.dalrarix.wishware;

import android.widget.CompoundButton;

public final class RippleToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final SettingsActivity activity;
    public RippleToggleListener(SettingsActivity settings, int mode) {
        this.mode = mode;
        this.activity = settings;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            case 0:
                SettingsActivity settings = activity;
                // commit() writes synchronously, and here it runs on the executor instead of the
                // listener's thread.
                settings.executor.execute(new SettingsActionTask(settings, isChecked, 0));
                break;
            default:
                activity.generalPrefs.prefs.edit().putBoolean("submit_ripple_enabled", isChecked).apply();
                break;
        }
    }
}
