/*
 * Moves transcription between the recorder's single-thread executor and its main-thread handler,
 * reusing text for the API key, the transcript or an error code depending on kind. stopRecording
 * submits the worker task, which sends the recorded file to the runtime's transcribeAudio and
 * posts either the trimmed transcript or an error code back to the main thread. On the main thread
 * the transcript is appended to the chat input draft and the recorder returns to IDLE.
 */
package voice;

import android.os.Handler;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ChatVoiceDialog;

import java.io.IOException;
import java.util.Locale;

/**
 * Kind 0 transcribes on the worker thread, kind 1 applies a transcript on the main thread,
 * any other kind reports a failure. Results are dropped when the generation has moved on.
 */
public final class TranscribeTask implements Runnable {
    public final int kind;
    public final VoiceRecorder recorder;
    public final int generation;
    public final String text;

    public TranscribeTask(VoiceRecorder recorder, int generation, String text, int kind) {
        this.kind = kind;
        this.recorder = recorder;
        this.generation = generation;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String apiKey = text;
                int taskGeneration = generation;
                VoiceRecorder voiceRecorder = recorder;
                Handler handler = voiceRecorder.handler;
                try {
                    String transcript = voiceRecorder.client.transcribeAudio(voiceRecorder.outputFile, apiKey);
                    transcript = transcript.trim();
                    // Thrown with a message that passes the code filter below, so it is reported
                    // as WHISPER_TRANSCRIPT_EMPTY.
                    if (transcript.isEmpty()) throw new IOException("WHISPER_TRANSCRIPT_EMPTY");
                    handler.post(new TranscribeTask(voiceRecorder, taskGeneration, transcript, 1));
                } catch (Exception e) {
                    String msg = e.getMessage();
                    // Only messages of 3 to 80 uppercase letters, digits or underscores pass as
                    // error codes; a message such as "timeout" becomes
                    // WHISPER_TRANSCRIPTION_FAILED.
                    String error = msg != null && msg.matches("[A-Z0-9_]{3,80}") ? msg.toUpperCase(Locale.US) : "WHISPER_TRANSCRIPTION_FAILED";
                    handler.post(new TranscribeTask(voiceRecorder, taskGeneration, error, 2));
                }
                break;
            }
            case 1: {
                VoiceRecorder voiceRecorder = recorder;
                int currentGeneration = voiceRecorder.generation;
                // Also requires PROCESSING, so a transcript arriving after the state has changed
                // is ignored.
                if (generation != currentGeneration || voiceRecorder.state != VoiceRecorder.PROCESSING) break;
                voiceRecorder.deleteOutputFile();
                ChatVoiceDialog chatBridge = voiceRecorder.chatBridge;
                String spoken = text.replaceAll("\\s+", " ").trim();
                ChatActivity act = chatBridge.activity;
                String current = act.input.getText().toString();
                // Joins with one space only when both parts are non-empty: "hi" and "there" give
                // "hi there", an empty draft gives "there".
                String next = current.isEmpty() || spoken.isEmpty() ? current + spoken : current + " " + spoken;
                // A draft over 3000 characters is rejected and the input left unchanged, but the
                // state still returns to IDLE below.
                if (next.length() > 3000) ChatActivity.showVoiceFailure(act, "WHISPER_DRAFT_TOO_LARGE");
                else {
                    act.input.setText(next);
                    act.input.setSelection(act.input.length());
                    act.input.requestFocus();
                }
                voiceRecorder.setState(VoiceRecorder.IDLE);
                break;
            }
            default: {
                VoiceRecorder voiceRecorder = recorder;
                if (generation == voiceRecorder.generation) voiceRecorder.fail(text);
                break;
            }
        }
    }

    /**
     * Worker-kind constructor used by stopRecording; the API key travels in text.
     */
    public TranscribeTask(VoiceRecorder recorder, String apiKey, int generation) {
        kind = 0;
        this.recorder = recorder;
        this.text = apiKey;
        this.generation = generation;
    }
}
