package app.claw;

import android.content.Context;

import java.io.IOException;

/**
 * Two roles: a plain pair of values, and, built from a Context, the deployment step that keeps
 * the first-app prompt overlay in line with the first-app mode.
 */
public final class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public ValuePair(Context context) {
        this(context.getApplicationContext(), null);
    }

    /**
     * The active overlay in actions/core/manage_blackwall_codex is removed unless the first-app
     * mode is on.
     */
    public void apply() throws IOException {
        Context context = (Context) first;
        synchronized (FirstAppModeLock.lock) {
            if (!context.getSharedPreferences("wishware_first_app_mode", Context.MODE_PRIVATE)
                    .getBoolean("active", false)) {
                RuntimeDeployer.removeFirstAppOverlay(RuntimeDeployer.fclawHome(context));
            }
        }
    }
}
