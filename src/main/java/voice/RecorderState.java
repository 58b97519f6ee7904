/*
 * Display states passed to the mic control by VoiceRecorder.setState.
 */
package voice;

public enum RecorderState { IDLE, RECORDING, PROCESSING, ERROR }
