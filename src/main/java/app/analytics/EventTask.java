/*
 * Runnable that carries one of two deferred jobs, chosen by the constructor that fixes kind. Kind
 * 0 records an analytics event on an EventQueue and may flush it. Kind 1 hands a process, a file,
 * a flag and a timestamp to LocalRuntimeService.recoverRuntime. Both constructors reuse the same
 * generic fields, so the runtime type of target, source and detail depends on kind, and run casts
 * them back to match.
 */
package app.analytics;

import com.dalrarix.wishware.terminal.LocalRuntimeService;

import java.io.File;

public final class EventTask implements Runnable {
    /** kind 0: record an event, then flush the queue unless a retry is pending. kind 1: hand a process to LocalRuntimeService. */
    public final int kind;
    public final Object target;
    public final Object source;
    public final Object detail;
    public final boolean enabled;
    public final long timestamp;

    public EventTask(EventQueue owner, long timeMillis, String eventType, String detail, boolean testMode) {
        this.kind = 0;
        this.target = owner;
        this.timestamp = timeMillis;
        this.source = eventType;
        this.detail = detail;
        this.enabled = testMode;
    }

    public EventTask(LocalRuntimeService service, Process process, File sourceFile, boolean credits, long timestamp) {
        this.kind = 1;
        this.target = service;
        this.source = process;
        this.detail = sourceFile;
        this.enabled = credits;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EventQueue owner = (EventQueue) target;
                String eventType = (String) source;
                String detail = (String) this.detail;
                boolean testMode = enabled;
                owner.recordEvent(timestamp, eventType, detail, testMode);
                // If a retry is already scheduled, the new event waits in the queue for that
                // retry. Otherwise retryDelay is reset to zero and the queue is flushed straight
                // away.
                if (!owner.retryScheduled) {
                    owner.retryDelay = 0L;
                    owner.flushQueue();
                }
                return;
            }
            // The constructors only set kind to 0 or 1, so this branch runs only for kind 1, whose
            // casts match the second constructor's parameter types.
            default:
                LocalRuntimeService.recoverRuntime((LocalRuntimeService) target, (Process) source, (File) detail, enabled, timestamp);
                return;
        }
    }
}
