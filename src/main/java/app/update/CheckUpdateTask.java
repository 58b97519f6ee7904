package app.update;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background job queued by startCheck on the single worker thread.
 */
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
        Context app = context;
        long now = startedAt;
        boolean forced = force;
        AtomicBoolean running = UpdateManager.running;

        // The finally releases the flag that startCheck set, even if runUpdate throws, so a later
        // check can start.
        try {
            UpdateManager.runUpdate(app, now, forced);
        } finally {
            running.set(false);
        }
    }
}
