/*
 * open only creates the codec; the first 2-byte packet that decode receives configures and starts
 * it. After that, each decode queues one frame and drains every ready output into dst, waiting 12
 * ms for the first buffer and not at all for later ones. reset only sets a flag, so the next
 * decode flushes first, and any codec exception becomes -1.
 */
package com.obvilix.robot.video.codec.aac;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.obvilix.robot.video.av.AudioConfig;
import com.obvilix.robot.video.codec.AudioDecoder;
import com.obvilix.robot.video.comm.log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps a MediaCodec AAC decoder. The first data of the stream, the 2-byte AudioSpecificConfig,
 * configures it (csd-0); each later call decodes one raw AAC frame to 16-bit PCM.
 */
public class AacHardDecoder implements AudioDecoder {
	private static final String TAG = "AacHardDecoder";

	private MediaCodec mMediaCodec;
	private boolean mConfigured = false;
	private boolean mNeedFlush = false;
	private int mTimeoutUS = 12000;

	@Override
	public boolean open() {
		log.d(TAG, "open()");
		try {
			mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		} catch (IOException e) {
			log.e(TAG, "MediaCodec.createDecoderByType(\"audio/mp4a-latm\") error: " + e);
			return false;
		}
		mConfigured = false;
		return true;
	}

	@Override
	public void close() {
		log.d(TAG, "close()");
		if (mMediaCodec != null) {
			try {
				// stop is called only after configure has started the codec; release runs either
				// way.
				if (mConfigured) {
					mMediaCodec.stop();
				}
				mMediaCodec.release();
			} catch (Exception e) {
				log.e(TAG, "MediaCodec release exception: " + e);
			}
			mMediaCodec = null;
		}
	}

	@Override
	public void reset() {
		mNeedFlush = true;
	}

	private boolean configure(byte[] src, int srcOffset, int srcLen) {
		// AudioSpecificConfig: object type (5 bits), frequency index (4 bits), channels (4 bits)
		int channels = (src[srcOffset + 1] >> 3) & 0x0F;
		// The channels sit in bits 6 to 3 of the second byte, so the encoder's bytes 0x12 0x08
		// give (0x08 >> 3) & 0x0F = 1, and a value of 0 falls back to mono. The frequency index is
		// not read; AudioConfig.SAMPLERATE is used instead.
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
				AudioConfig.SAMPLERATE, channels > 0 ? channels : 1);
		byte[] config = new byte[srcLen];
		System.arraycopy(src, srcOffset, config, 0, srcLen);
		format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
		format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
		try {
			mMediaCodec.configure(format, null, null, 0);
			mMediaCodec.start();
		} catch (Exception e) {
			log.e(TAG, "MediaCodec configure exception: " + e);
			return false;
		}
		mConfigured = true;
		return true;
	}

	@Override
	public int decode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity) {
		if (mMediaCodec == null) {
			return -1;
		}
		if (!mConfigured) {
			// Until the codec is configured, any other size returns -1 and the data is lost; a
			// valid config packet yields 0 bytes.
			if (srcLen != 2) {
				log.e(TAG, "No AudioSpecificConfig yet, skip " + srcLen + " bytes");
				return -1;
			}
			return configure(src, srcOffset, srcLen) ? 0 : -1;
		}
		try {
			if (mNeedFlush) {
				mNeedFlush = false;
				mMediaCodec.flush();
			}
			// If no input slot frees within 12 ms, the frame is dropped and -1 is returned.
			int inputIndex = mMediaCodec.dequeueInputBuffer(mTimeoutUS);
			if (inputIndex < 0) {
				log.e(TAG, "MediaCodec dequeueInputBuffer error, inputBufferIndex: " + inputIndex);
				return -1;
			}
			ByteBuffer inputBuffer = mMediaCodec.getInputBuffers()[inputIndex];
			inputBuffer.clear();
			// A frame larger than the input buffer throws BufferOverflowException, which is caught
			// below and returned as -1.
			inputBuffer.put(src, srcOffset, srcLen);
			mMediaCodec.queueInputBuffer(inputIndex, 0, srcLen, 0, 0);

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int dstLen = 0;
			while (true) {
				int outputIndex = mMediaCodec.dequeueOutputBuffer(info, dstLen == 0 ? mTimeoutUS : 0);
				if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
						|| outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// These indexes carry no data; getOutputBuffers is read for each buffer, so a
					// changed buffer set is picked up.
					continue;
				}
				// A negative index here means no buffer is ready, so the PCM gathered so far,
				// possibly 0 bytes, is returned.
				if (outputIndex < 0) {
					return dstLen;
				}
				// PCM that does not fit is dropped with its buffer.
				if (info.size <= dstCapacity - dstOffset - dstLen) {
					ByteBuffer outputBuffer = mMediaCodec.getOutputBuffers()[outputIndex];
					outputBuffer.position(info.offset);
					outputBuffer.get(dst, dstOffset + dstLen, info.size);
					dstLen += info.size;
				}
				// Released whether copied or dropped, so the codec does not run out of output
				// buffers.
				mMediaCodec.releaseOutputBuffer(outputIndex, false);
			}
		} catch (Exception e) {
			log.e(TAG, "MediaCodec decode exception: " + e);
			return -1;
		}
	}
}
