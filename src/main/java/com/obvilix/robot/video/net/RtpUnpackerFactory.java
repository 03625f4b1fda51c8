/*
 * Returns RtpVideoUnpacker for payload type 96, RtpAudioUnpacker for 98, and null for any other
 * type.
 */
package com.obvilix.robot.video.net;

public class RtpUnpackerFactory {

	
	public static IRtpUnpacker createRtpUnpacker(int payloadType){
		IRtpUnpacker unpacker = null;
		switch (payloadType) {
		case 96:
			unpacker = new RtpVideoUnpacker();
			break;
		case 98:
			unpacker = new RtpAudioUnpacker();
			break;
		default:	
			break;
		}
		return unpacker;
	}
	
}
