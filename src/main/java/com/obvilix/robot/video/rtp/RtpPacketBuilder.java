package com.obvilix.robot.video.rtp;

/**
 * Picks the packet class for a received datagram by its payload type: 96 video, 98 audio.
 */
public class RtpPacketBuilder {
	public static RtpPacket createRtpPacket(int payloadType) {
		switch (payloadType) {
		case 96:
			return new RtpVideoPacket();
		case 98:
			return new RtpAudioPacket();
		default:
			return new RtpPacket();
		}
	}
}
