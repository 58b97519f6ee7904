package app.analytics;

import android.content.Context;

import app.claw.RuntimeDeployer;

import java.util.function.Supplier;

/**
 * Kind 0 supplies the analytics id stored in the profile preferences; any other
 * kind supplies the value RuntimeDeployer derives from the files directory.
 */
public final class ProfileSupplier implements Supplier {
    public final int kind;
    public final Context context;

    public ProfileSupplier(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                // A missing id gives an empty string.
                return context.getSharedPreferences("wishware_alvilia_profile", Context.MODE_PRIVATE).getString("flooflytics_id", "");
            default:
                // CrashReportHandler counts only Boolean.TRUE from this as test mode.
                return RuntimeDeployer.isTestTraffic(context.getApplicationContext().getFilesDir());
        }
    }
}
