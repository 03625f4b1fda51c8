/*
 * Each create method builds a new codec object per call, so the caller owns it and pairs its own
 * open and close with it. Only an exact type of 1 is recognised. For any other type the error is
 * logged rather than thrown, and the caller must check the null result before use.
 */
package com.obvilix.robot.video.av;

import com.obvilix.robot.video.codec.AudioDecoder;
import com.obvilix.robot.video.codec.AudioEncoder;
import com.obvilix.robot.video.codec.VideoDecoder;
import com.obvilix.robot.video.codec.VideoEncoder;
import com.obvilix.robot.video.codec.aac.AacHardDecoder;
import com.obvilix.robot.video.codec.aac.AacHardEncoder;
import com.obvilix.robot.video.codec.avc.VideoHardDecoder;
import com.obvilix.robot.video.codec.avc.VideoHardEncoder;
import com.obvilix.robot.video.comm.log;

/**
 * Codecs by encoder type: 1 gives the MediaCodec ones (AAC audio, H.264 video); other types have
 * none (null).
 */
public class CodecFactory {
	private static final String TAG = "CodecFactory";
	public static final int ENCODER_TYPE_MEDIACODEC = 1;

	public static AudioEncoder createAudioEncoder(int type) {
		if (type == ENCODER_TYPE_MEDIACODEC) {
			return new AacHardEncoder();
		}
		// Logged under the CodecFactory tag with the rejected type, for example "No audio encoder
		// for type 2".
		log.e(TAG, "No audio encoder for type " + type);
		return null;
	}

	public static AudioDecoder createAudioDecoder(int type) {
		if (type == ENCODER_TYPE_MEDIACODEC) {
			return new AacHardDecoder();
		}
		log.e(TAG, "No audio decoder for type " + type);
		return null;
	}

	public static VideoEncoder createVideoEncoder(int type) {
		if (type == ENCODER_TYPE_MEDIACODEC) {
			return new VideoHardEncoder();
		}
		log.e(TAG, "No video encoder for type " + type);
		return null;
	}

	public static VideoDecoder createVideoDecoder(int type) {
		if (type == ENCODER_TYPE_MEDIACODEC) {
			return new VideoHardDecoder();
		}
		log.e(TAG, "No video decoder for type " + type);
		return null;
	}
}
