package com.obvilix.robot.video.sdk;

import com.obvilix.robot.video.av.CodecFactory;

/**
 * How AVMeeting builds a meeting's media channel and what CameraView sends on it.
 */
public class ChannelConfig {
	/** 3: RtpSessionChannel over the native library; anything else: RTP over UDP. */
	public int transferTyp = 1;
	public boolean enableSend = true;
	public boolean enableRecv = true;
	public boolean enableAudio = true;
	public boolean enableVideo = true;
	/** 1: the MediaCodec (AAC / H.264) codecs. */
	public int encoderType = CodecFactory.ENCODER_TYPE_MEDIACODEC;
}
