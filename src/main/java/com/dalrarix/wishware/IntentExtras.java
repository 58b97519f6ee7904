/*
 * Static helpers that read typed Intent extras, one for the standard extra-intent key and one for
 * the app's confirm-install key; each returns an Intent, or null when the extra is absent.
 */
package com.dalrarix.wishware;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getExtraIntent(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }

    public static Object getConfirmInstallIntent(Intent intent) {
        return intent.getParcelableExtra("com.dalrarix.wishware.extra.CONFIRM_INSTALL_INTENT", Intent.class);
    }
}
