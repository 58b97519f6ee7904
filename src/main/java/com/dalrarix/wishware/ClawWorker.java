/*
 * Background Runnable with two unrelated jobs picked by mode. Mode 0 clears ClawActivity memory,
 * waits for the clear, fetches status and posts either the result or the error text back to the UI
 * thread; any other mode treats the target as a VoiceRecorder.
 */
package com.dalrarix.wishware;

import app.claw.ClawStatus;
import java.io.IOException;
import voice.VoiceRecorder;

public final class ClawWorker implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public ClawWorker(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }
    @Override
    public final void run() {
        int mode = this.mode;
        int index = this.index;
        Object target = this.target;
        switch (mode) {
        case 0:
        ClawActivity activity = (ClawActivity)target;
        try {
            // Status is read only after the clear command has completed, and the update uses mode
            // 1, the memory-clear message.
            activity.awaitCommandCompletion(ClawSupervisorService.startMemoryClear(activity));
            final ClawStatus status = activity.monitor.fetchStatus();
            activity.runOnUiThread(new ClawStatusUpdate(activity, index, status, 1));
        } catch (IOException error) {
            final String message = ClawActivity.errorMessageOf(error);
            activity.runOnUiThread(new ClawTextUpdateTask(activity, index, message, 2));
        }
        return;
        default:
        VoiceRecorder recorder = (VoiceRecorder)target;
        // The task is stale once the recorder's generation has moved on; otherwise only state 4 is
        // moved to 1.
        if (recorder.generation != index) return;
        if (recorder.state == 4) recorder.setState(1);
        return;
        }
    }
}
