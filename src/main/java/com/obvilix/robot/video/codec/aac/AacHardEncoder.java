/*
 * open creates, configures and starts the codec at once. Each encode first queues its PCM, stamped
 * from the running sample count, then returns output. The first call after open returns the fixed
 * config bytes instead of audio, and later calls return the next ready frame or 0. Frames left in
 * the codec are picked up by later calls.
 */
package com.obvilix.robot.video.codec.aac;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.obvilix.robot.video.av.AudioConfig;
import com.obvilix.robot.video.codec.AudioEncoder;
import com.obvilix.robot.video.comm.log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps a MediaCodec AAC-LC encoder for AudioConfig's 44.1 kHz mono PCM. The first encode call
 * gives the 2-byte AudioSpecificConfig on its own (the RTP audio stream starts with it); each later
 * call gives at most one raw AAC frame.
 */
public class AacHardEncoder implements AudioEncoder {
	private static final String TAG = "AacHardEncoder";
	private static final int CHANNEL_COUNT = 1;
	private static final int BIT_RATE = 64000;
	/** Index of 44100 Hz in the AAC sampling frequency table. */
	private static final int FREQUENCY_INDEX = 4;

	private MediaCodec mMediaCodec;
	private int mTimeoutUS = 12000;
	/**
	 * Samples queued since open, used to derive the input timestamps.
	 */
	private long mSampleCount = 0;
	private boolean mConfigSent = false;

	@Override
	public boolean open() {
		log.d(TAG, "open()");
		try {
			mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (IOException e) {
			log.e(TAG, "MediaCodec.createEncoderByType(\"audio/mp4a-latm\") error: " + e);
			return false;
		}
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
				AudioConfig.SAMPLERATE, CHANNEL_COUNT);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		// configure and start sit outside any try, so their exceptions escape from open instead of
		// making it return false.
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		// Reset so a reopened encoder starts again at time 0 and sends its config first.
		mSampleCount = 0;
		mConfigSent = false;
		return true;
	}

	@Override
	public void close() {
		log.d(TAG, "close()");
		if (mMediaCodec != null) {
			try {
				mMediaCodec.stop();
				mMediaCodec.release();
			} catch (Exception e) {
				log.e(TAG, "MediaCodec release exception: " + e);
			}
			mMediaCodec = null;
		}
	}

	/**
	 * AudioSpecificConfig: 5 bits object type (2, LC), 4 bits frequency index, 4 bits channels.
	 */
	public static byte[] getAudioSpecificConfig() {
		int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
		// With profile 2 and index 4, the first byte is (2 << 3) | (4 >> 1) = 0x12 and the second
		// is ((4 & 1) << 7) | (1 << 3) = 0x08.
		return new byte[] {(byte) ((profile << 3) | (FREQUENCY_INDEX >> 1)),
				(byte) (((FREQUENCY_INDEX & 1) << 7) | (CHANNEL_COUNT << 3))};
	}

	@Override
	public int encode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity) {
		if (mMediaCodec == null) {
			return -1;
		}
		try {
			int inputIndex = mMediaCodec.dequeueInputBuffer(mTimeoutUS);
			if (inputIndex >= 0) {
				ByteBuffer inputBuffer = mMediaCodec.getInputBuffers()[inputIndex];
				inputBuffer.clear();
				inputBuffer.put(src, srcOffset, srcLen);
				// Microseconds from samples: at 44100 Hz, 44100 queued samples give 1,000,000. The
				// count is a long, so multiplying by 1000000 does not overflow.
				mMediaCodec.queueInputBuffer(inputIndex, 0, srcLen, mSampleCount * 1000000 / AudioConfig.SAMPLERATE, 0);
				// 16-bit mono: two bytes a sample
				mSampleCount += srcLen / 2;
			} else {
				// If no slot frees within 12 ms this PCM is dropped, but output is still
				// collected.
				log.e(TAG, "MediaCodec dequeueInputBuffer error, inputBufferIndex: " + inputIndex);
			}

			if (!mConfigSent) {
				byte[] config = getAudioSpecificConfig();
				// Needs 2 bytes of room at dstOffset; the PCM just queued comes out on later
				// calls.
				System.arraycopy(config, 0, dst, dstOffset, config.length);
				mConfigSent = true;
				return config.length;
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			while (true) {
				// Waits up to 12 ms on each try; 0 means nothing is ready yet, for example while
				// the first frame is still filling.
				int outputIndex = mMediaCodec.dequeueOutputBuffer(info, mTimeoutUS);
				if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
						|| outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					continue;
				}
				if (outputIndex < 0) {
					return 0;
				}
				// The codec's own config buffer: the stream already started with ours.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size > dstCapacity - dstOffset) {
					// A frame larger than dst's free room is also dropped here rather than split.
					mMediaCodec.releaseOutputBuffer(outputIndex, false);
					continue;
				}
				ByteBuffer outputBuffer = mMediaCodec.getOutputBuffers()[outputIndex];
				outputBuffer.position(info.offset);
				outputBuffer.get(dst, dstOffset, info.size);
				mMediaCodec.releaseOutputBuffer(outputIndex, false);
				return info.size;
			}
		} catch (Exception e) {
			log.e(TAG, "MediaCodec encode exception: " + e);
			return -1;
		}
	}
}
