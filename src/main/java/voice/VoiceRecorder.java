/*
 * Drives one voice session at a time on the main thread: startRecording configures a MediaRecorder
 * writing AAC into a single cache file and schedules the level sampler and a two-minute timeout,
 * then stopRecording checks the file size and stored API key, switches to PROCESSING and hands the
 * file to the executor. The integer state and generation counter are shared with LevelTask and
 * TranscribeTask. reset and fail bump the generation, cancel posted callbacks, release the
 * recorder and delete the file, so results from earlier sessions are discarded.
 */
package voice;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.assets.TextSanitizer;
import app.config.AppPrefs;

import com.dalrarix.wishware.ChatActivity;
import com.dalrarix.wishware.ChatVoiceDialog;
import com.dalrarix.wishware.ClawWorker;
import com.dalrarix.wishware.WishwareRuntime;
import com.dalrarix.wishware.voice.MicLevelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Controls Wishware mic recording, levels, timeout and Groq Whisper handoff.
 */
public final class VoiceRecorder {
    /**
     * setState is also called with 4 for the error state, which has no constant here.
     */
    static final int IDLE = 1;
    static final int RECORDING = 2;
    static final int PROCESSING = 3;
    /**
     * Delay before the ClawWorker posted by fail runs.
     */
    private static final long VOICE_ERROR_MS = 900L;

    public final ChatActivity activity;
    public final AppPrefs prefs;
    public final ChatVoiceDialog chatBridge;
    public final WishwareRuntime client;
    public final File outputFile;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so transcriptions run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final LevelTask levelTask = new LevelTask(this, 0);
    /**
     * Kept as single instances so removeCallbacks can cancel exactly these posts.
     */
    private final LevelTask timeoutTask = new LevelTask(this, 1);

    public MediaRecorder recorder;
    public int state = IDLE;
    public float level;
    /**
     * Bumped by reset, fail and stopRecording; posted tasks carry a copy and compare it before
     * acting.
     */
    public int generation;

    public VoiceRecorder(ChatActivity activity, AppPrefs prefs, WishwareRuntime client, ChatVoiceDialog chatBridge) {
        this.activity = activity;
        this.prefs = prefs;
        this.client = client;
        this.chatBridge = chatBridge;
        // Every session reuses this one file, so a new recording overwrites the previous one.
        outputFile = new File(activity.getCacheDir(), "wishware-voice.m4a");
        deleteOutputFile();
        setState(IDLE);
    }

    public final void reset() {
        generation++;
        handler.removeCallbacks(levelTask);
        handler.removeCallbacks(timeoutTask);
        releaseRecorder();
        deleteOutputFile();
        if (state != IDLE) setState(IDLE);
    }

    public final void deleteOutputFile() {
        // When deletion fails the file is truncated to zero bytes instead; an error from that is
        // ignored.
        if (!outputFile.exists() || outputFile.delete()) return;
        try {
            new FileOutputStream(outputFile, false).close();
        } catch (IOException ignored) {
        }
    }

    public final void fail(String error) {
        generation++;
        handler.removeCallbacks(levelTask);
        handler.removeCallbacks(timeoutTask);
        releaseRecorder();
        deleteOutputFile();
        setState(4); // ERROR
        ChatActivity.showVoiceFailure(chatBridge.activity, error);
        // Read after the increment, so the delayed ClawWorker carries this failure's generation.
        int failGeneration = generation;
        handler.postDelayed(new ClawWorker(this, failGeneration, 1), VOICE_ERROR_MS);
    }

    public final void setState(int next) {
        state = next;
        ChatActivity activity = chatBridge.activity;
        switch (TextSanitizer.decrementNonZero(next)) {
            case 1: { // recording
                activity.voiceStatus.setVisibility(View.GONE);
                MicLevelView micLevel = activity.micLevel;
                // Clears the level history so a new recording's meter starts empty.
                micLevel.sampleCount = 0;
                for (int i = 0; i < micLevel.levels.length; i++) {
                    micLevel.levels[i] = 0f;
                }
                micLevel.invalidate();
                activity.micLevel.setVisibility(View.VISIBLE);
                activity.mic.setState(RecorderState.RECORDING);
                break;
            }
            case 2: // processing
                activity.micLevel.setVisibility(View.GONE);
                activity.mic.setState(RecorderState.PROCESSING);
                break;
            case 3: // error
                activity.micLevel.setVisibility(View.GONE);
                activity.mic.setState(RecorderState.ERROR);
                break;
            default:
                activity.micLevel.setVisibility(View.GONE);
                activity.mic.setState(RecorderState.IDLE);
                break;
        }
    }

    public final void releaseRecorder() {
        if (recorder != null) {
            try {
                // A failing reset is ignored so release still runs and the field is cleared.
                recorder.reset();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            recorder = null;
        }
    }

    public final void startRecording() {
        Handler handler = this.handler;
        File outputFile = this.outputFile;
        // Start requests while recording, processing or in error do nothing.
        if (state != IDLE) return;
        deleteOutputFile();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // At 64000 bit/s the 120000 ms limit yields about 960000 bytes of audio, well under
            // the 12 MiB file cap.
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(16000);
            recorder.setMaxDuration(120000);
            recorder.setMaxFileSize(12L * 1024L * 1024L);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setOnInfoListener(new RecorderInfoListener(this));
            recorder.prepare();
            recorder.start();
            level = 0f;
            setState(RECORDING);
            handler.post(levelTask);
            // Matches setMaxDuration; whichever stop trigger fires first wins, and the later one
            // finds state no longer RECORDING and returns.
            handler.postDelayed(timeoutTask, 120000L);
        } catch (IOException | RuntimeException exception) {
            releaseRecorder();
            deleteOutputFile();
            String msg = exception.getMessage();
            String error = msg != null && msg.matches("[A-Z0-9_]{3,80}") ? msg.toUpperCase(Locale.US) : "WHISPER_RECORDER_FAILED";
            fail(error);
        }
    }

    public final void stopRecording() {
        if (state != RECORDING) return;
        handler.removeCallbacks(levelTask);
        handler.removeCallbacks(timeoutTask);
        try {
            // stop throws a RuntimeException when no valid audio was captured, such as right after
            // start.
            if (recorder != null) recorder.stop();
        } catch (RuntimeException exception) {
            releaseRecorder();
            deleteOutputFile();
            fail("WHISPER_RECORDING_STOP_FAILED");
            return;
        }
        releaseRecorder();
        // Rejects files over 12582912 bytes.
        if (outputFile.length() > 12L * 1024L * 1024L) {
            deleteOutputFile();
            fail("WHISPER_RECORDING_TOO_LARGE");
            return;
        }
        String apiKey = prefs.prefs.getString("groq_api_key", "").trim();
        if (apiKey.isEmpty()) {
            deleteOutputFile();
            fail("WHISPER_KEY_MISSING");
            return;
        }
        setState(PROCESSING);
        // Incremented before submitting, so the result is applied only if no reset or fail happens
        // meanwhile.
        int requestGeneration = ++generation;
        executor.execute(new TranscribeTask(this, apiKey, requestGeneration));
    }

}
