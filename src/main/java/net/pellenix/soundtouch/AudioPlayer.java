/*
 * Streams raw PCM to an AudioTrack in the AudioConfig format. open must succeed before play does
 * anything; close stops and drops the track, and a later open builds a new one. Each chunk written
 * is also handed to an optional PlayListener.
 */
package net.pellenix.soundtouch;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class AudioPlayer {

	private static final String TAG = "AudioPlayer";

	private AudioTrack mAudioTrack;
	private int mAudioBufferSize = 0;
	private PlayListener mPlayListener;
	private boolean mIsOpened = false;
	private boolean mIsAsyncPlay = true;

	public boolean isOpened() {
		return mIsOpened;
	}

	public void setPlayListener(PlayListener listener) {
		mPlayListener = listener;
	}

	public boolean open() {
		log.d(TAG, "open()");
		if (!mIsOpened) {
			mAudioBufferSize = AudioRecord.getMinBufferSize(
					AudioConfig.SAMPLE_RATE, AudioConfig.PLAYER_CHANNEL_CONFIG,
					AudioConfig.AUDIO_FORMAT);
			log.d(TAG, "AudioBufferSize: " + mAudioBufferSize);
			// On a bad value no track is built, mIsOpened stays false and later play calls are
			// ignored.
			if (mAudioBufferSize == AudioRecord.ERROR_BAD_VALUE) {
				log.e(TAG, "mAudioBufferSize error");
				return false;
			}

			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					AudioConfig.SAMPLE_RATE, AudioConfig.PLAYER_CHANNEL_CONFIG,
					AudioConfig.AUDIO_FORMAT, mAudioBufferSize,
					AudioTrack.MODE_STREAM);
			mAudioTrack.play();

			mIsOpened = true;
		}
		return mIsOpened;
	}

	public void close() {
		log.d(TAG, "close()");
		if (mIsOpened) {
			// The flag is cleared first, so play ignores further data even when the track is kept
			// because it was not playing.
			mIsOpened = false;
			if (mAudioTrack != null
					&& mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}
	}

	public void play(byte[] buffer, int offsetInBytes, int sizeInBytes) {
		log.d(TAG, "play:" + sizeInBytes);
		if (mIsOpened && mAudioTrack != null) {
			// mIsAsyncPlay starts true and is never changed here, so the non-blocking write runs,
			// taking only what fits without waiting.
			if (mIsAsyncPlay) {
				ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offsetInBytes, sizeInBytes);
				mAudioTrack.write(byteBuffer, sizeInBytes,
						AudioTrack.WRITE_NON_BLOCKING);
			} else {
				mAudioTrack.write(buffer, offsetInBytes, sizeInBytes);
			}

			if (mPlayListener != null) {
				mPlayListener.onPlay(buffer, offsetInBytes, sizeInBytes);
			}
		}
	}
}
