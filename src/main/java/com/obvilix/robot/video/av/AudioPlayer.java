/*
 * Streams 16-bit mono PCM at the shared sample rate to the music stream through an AudioTrack.
 * open starts playback at once, play writes only while open, and close stops and releases the
 * track.
 */
package com.obvilix.robot.video.av;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.obvilix.robot.video.comm.log;

import java.nio.ByteBuffer;

public class AudioPlayer {
	private static final String TAG = "AudioPlayer";

	private boolean	mIsOpened = false;
	private AudioTrack mAudioTrack;

	/**
	 * 打开
	 */		
	public boolean open() {
		if (mIsOpened) {
			return mIsOpened;
		}
		// 获得构建对象的最小缓冲区大小
		int minBufSize = AudioTrack.getMinBufferSize(AudioConfig.SAMPLERATE,
	            AudioConfig.PLAYER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT);
		log.d(TAG, "Audio player buffersize: "+minBufSize);
		// getMinBufferSize reports failure with a negative error code.
		if(minBufSize < 0){
			log.e(TAG, "initialize error!");
			return false;
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConfig.SAMPLERATE, AudioConfig.PLAYER_CHANNEL_CONFIG, 
				AudioConfig.AUDIO_FORMAT, minBufSize, AudioTrack.MODE_STREAM);
		mAudioTrack.setStereoVolume(1.0f, 1.0f);
		mAudioTrack.play();
		mIsOpened = true;
		return mIsOpened;
	}

	/**
	 * 关闭
	 */
	public void close() {
		if (mIsOpened) {
			mIsOpened = false;
			// 关闭并释放资源
			if (mAudioTrack != null) {
				// Stopping, releasing and clearing happen only when the track is in the playing
				// state.
				if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					mAudioTrack.stop();
					mAudioTrack.release();
					mAudioTrack = null;
				}
			}
		}
	}

	/**
	 * 播放
	 * @param audioData
	 * @param offset
	 * @param size
	 */
	public void play(byte[] audioData, int offset, int size) {
		if (mIsOpened && mAudioTrack != null) {
			// Writes from a byte array in stream mode block until the data is queued.
			mAudioTrack.write(audioData, offset, size);
		}
	}

	/**
	 * 播放
	 * @param audioData
	 * @param size
	 */
	public void play(ByteBuffer audioData, int size) {
		if (mIsOpened && mAudioTrack != null) {
			// Non-blocking: writes only what fits in the track's buffer now, and the returned
			// count is not used.
			mAudioTrack.write(audioData, size, AudioTrack.WRITE_NON_BLOCKING);
		}
	}
}
