/*
 * Shared audio settings: mono 16-bit PCM at 8000 Hz from the microphone, so one second of sound
 * takes 8000 × 2 bytes = 16000 bytes.
 */
package net.pellenix.soundtouch;

import android.media.AudioFormat;
import android.media.MediaRecorder.AudioSource;

public class AudioConfig {
	public static final int AUDIO_SOURCE = AudioSource.MIC;
	public static final int SAMPLE_RATE = 8000;
	public static final int RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	public static final int PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int CHANNEL_COUNT = 1;
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
}
