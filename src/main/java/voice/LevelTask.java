/*
 * Runs one of three recorder actions on the main handler, chosen by kind: kind 0 samples mic
 * amplitude into the shared smoothed level and reposts itself every 80 ms while recording, kind 1
 * is the recording timeout, and any other kind stops recording after a recorder info event.
 */
package voice;

import android.media.MediaRecorder;

public final class LevelTask implements Runnable {
    public final int kind;
    public final VoiceRecorder recorder;

    public LevelTask(VoiceRecorder recorder, int kind) {
        this.kind = kind;
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        VoiceRecorder voiceRecorder;
        switch (kind) {
            case 0:
                voiceRecorder = recorder;
                if (voiceRecorder.state != VoiceRecorder.RECORDING) break;
                float level;
                try {
                    MediaRecorder mediaRecorder = voiceRecorder.recorder;
                    int amplitude = mediaRecorder == null ? 0 : mediaRecorder.getMaxAmplitude();
                    // Normalises against 18000 and caps at 1, so amplitude 9000 gives 0.5 and
                    // 36000 gives 1.
                    level = Math.min(1f, amplitude / 18000f);
                } catch (RuntimeException e) {
                    voiceRecorder.fail("WHISPER_LEVEL_FAILED");
                    return;
                }
                // Keeps 62% of the previous level: from 0 with a raw 0.5 the level becomes 0.19.
                voiceRecorder.level = voiceRecorder.level * 0.62f + level * 0.38f;
                voiceRecorder.chatBridge.activity.micLevel.setLevel(voiceRecorder.level);
                // Reposts the recorder's shared instance so removeCallbacks in reset, fail and
                // stopRecording can cancel it.
                voiceRecorder.handler.postDelayed(voiceRecorder.levelTask, 80L);
                break;
            case 1:
                voiceRecorder = recorder;
                if (voiceRecorder.state != VoiceRecorder.RECORDING) break;
                voiceRecorder.stopRecording();
                break;
            default: voiceRecorder = recorder;
            voiceRecorder.stopRecording();
            break;
        }
    }
}
