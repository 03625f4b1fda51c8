package com.obvilix.robot.video.rtp;

/**
 * RTP packet carrying AAC audio (payload type 98).
 */
public class RtpAudioPacket extends RtpPacket {
	public RtpAudioPacket() {
		super();
	}

	public RtpAudioPacket(int capacity) {
		super(capacity);
	}
}
