/*
 * Shared audio settings: capture and playback both use 44.1 kHz, mono, 16-bit PCM, and capture
 * reads from the microphone.
 */
package com.obvilix.robot.video.av;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class AudioConfig {
	// 音频采样率  
	public final static int SAMPLERATE = 44100;
	// 设置音频的录制的声道CHANNEL_IN_MONO为单声道，CHANNEL_IN_STEREO为双声道 
	public final static int RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	// 播放音频的声道配置
	public final static int PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	// 音频数据格式
	public final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	// 音频采集方式
	public final static int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
}
