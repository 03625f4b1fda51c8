/*
 * Picks a packer by payload type: 96 gets the video packer, 98 the audio packer, and anything else
 * null.
 */
package com.obvilix.robot.video.net;

public class RtpPackerFactory {
	public static IRtpPacker createRtpPacker(int payloadType) {
		switch (payloadType) {
		case 96:
			return new RtpVideoPacker();
		case 98:
			return new RtpAudioPacker();
		}
		return null;
	}
}
