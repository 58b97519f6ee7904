/*
 * Sends startup analytics events at most once each, using marker lines in the EventQueue's markers
 * file as the record of what was already sent. Kind 0 first claims the install marker and then
 * tracks an install event, but only if it newly wrote that marker. It then builds a device
 * description and, when the start marker for this version is missing, replaces older start markers
 * and tracks a device.started event. Each marker edit reads, changes and rewrites the file inside
 * queue.lock. An event is tracked only after its marker write succeeds, so a failed write leaves
 * the marker absent and a later run tries again.
 */
package app.analytics;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Kind 0 sends the one-time install and per-version device start events, guarded by
 * markers persisted in the queue's marker file; any other kind flushes the queue.
 */
public final class StartupMarkerTask implements Runnable {
    public final int kind;
    public final EventQueue owner;

    public StartupMarkerTask(EventQueue owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EventQueue queue = owner;
                boolean installMarked = false;
                // The marker read-modify-write is done under lock, so two tasks cannot both
                // add the install marker.
                synchronized (queue.lock) {
                    ArrayList markers = EventQueue.readLines(4096, queue.markersFile);
                    if (!markers.contains("install.sent")) {
                        markers.add("install.sent");
                        try {
                            queue.writeAtomically(queue.markersFile, EventQueue.joinLines(markers));
                            // Set only after the write succeeds, so a failed write sends no
                            // install event.
                            installMarked = true;
                        } catch (IOException e) {
                            Log.w("Flooflytics", "marker write failed");
                        }
                    }
                }
                // The event is tracked after the lock is released.
                if (installMarked) {
                    queue.trackEvent("install", "true");
                }
                String[] abis = Build.SUPPORTED_ABIS;
                // A null or empty ABI list is reported as "unknown".
                String abi = abis != null && abis.length > 0 ? abis[0] : "unknown";
                // Produces text such as "sdk=34;abi=arm64-v8a;maker=...;model=...", with each
                // device value passed through sanitizeValue.
                String deviceDetail = "sdk=" + Build.VERSION.SDK_INT + ";abi=" + EventQueue.sanitizeValue(abi) + ";maker="
                        + EventQueue.sanitizeValue(Build.MANUFACTURER) + ";model=" + EventQueue.sanitizeValue(Build.MODEL);
                synchronized (queue.lock) {
                    // The file is read again because it may have changed after the first locked
                    // block ended.
                    ArrayList markers = EventQueue.readLines(4096, queue.markersFile);
                    if (markers.contains("device.started version_code=76")) {
                        // Leaving the block here releases the lock. Because this version was
                        // already marked, no event is sent.
                        return;
                    }
                    // Only the marker for the current version is kept.
                    markers.removeIf(new DeviceStartedFilter());
                    markers.add("device.started version_code=76");
                    try {
                        queue.writeAtomically(queue.markersFile, EventQueue.joinLines(markers));
                    } catch (IOException e) {
                        Log.w("Flooflytics", "marker write failed");
                        // Returning skips the event, so an event is never sent without its marker
                        // being saved.
                        return;
                    }
                }
                queue.trackEvent("device.started", deviceDetail);
                return;
            }
            default:
                // Any kind other than 0 only flushes the queue.
                owner.flushQueue();
                return;
        }
    }
}
