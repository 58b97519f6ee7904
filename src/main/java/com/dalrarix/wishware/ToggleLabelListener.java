package com.dalrarix.wishware;

import android.widget.CompoundButton;

/**
 * Shows "Enabled" or "Disabled" on a toggle according to its state.
 */
public final class ToggleLabelListener implements CompoundButton.OnCheckedChangeListener {
    public ToggleLabelListener() {
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        // The listener holds no state, so one instance can serve any number of toggles.
        buttonView.setText(isChecked ? "Enabled" : "Disabled");
    }
}
