/*
 * Filters incoming audio packets and copies the payload of each accepted one. The stream is held
 * back until a packet with a 2-byte payload arrives, and every later 2-byte payload is dropped.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.codec.IDecoder;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpPacket;

public class RtpAudioUnpacker implements IRtpUnpacker {
	private static final String TAG = "RtpAudioUnpacker";
	private long mPacketIndex = 0;
	
	@Override
	public IData unpack(RtpPacket dataPacket) {
		// mPacketIndex stays 0 until a 2-byte payload passes, so everything before it returns
		// null.
		if (mPacketIndex == 0 && dataPacket.getPayloadLength() != 2) {
			log.d(TAG, "The first packet of audio isn't aac head, skip it !");
			return null;
		}
		
		if (mPacketIndex > 0 && dataPacket.getPayloadLength() == 2) {
			return null;
		}
		
		mPacketIndex++;
		return RtpPacket.createCopy(dataPacket.payload, dataPacket.ssrc, dataPacket.seq_no, dataPacket.timestamp, 
				dataPacket.getData(), dataPacket.getPayloadOffset(), dataPacket.getPayloadLength());
	}

	/**
	 * The decoder is ignored.
	 */
	@Override
	public void setDecoder(IDecoder decoder) {
	}
}
