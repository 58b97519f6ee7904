/*
 * Turns the recorder's max-duration and max-file-size events into a kind-2 LevelTask posted to the
 * main handler, which stops recording.
 */
package voice;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final VoiceRecorder recorder;

    public RecorderInfoListener(VoiceRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onInfo(MediaRecorder mr, int what, int extra) {
        // Every other info code is ignored.
        if (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) return;
        VoiceRecorder voiceRecorder = recorder;
        voiceRecorder.handler.post(new LevelTask(voiceRecorder, 2));
    }
}
