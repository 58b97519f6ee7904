/*
 * Worker-thread task that runs one update check with the values captured when it was scheduled,
 * and always releases UpdateManager's running flag, even if the check throws.
 */
package app.update;

import android.content.Context;

public final class CheckUpdateTask implements Runnable {
    public final Context context;
    public final long startedAt;
    public final boolean force;

    public CheckUpdateTask(
        Context context,
        long startedAt,
        boolean force
    ) {
        this.context = context;
        this.startedAt = startedAt;
        this.force = force;
    }

    @Override
    public final void run() {
        try {
            UpdateManager.runUpdate(context, startedAt, force);
        } finally {
            UpdateManager.running.set(false);
        }
    }
}
