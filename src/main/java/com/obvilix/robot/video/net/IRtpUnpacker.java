package com.obvilix.robot.video.net;

import com.obvilix.robot.video.codec.IDecoder;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpPacket;

/**
 * Turns received RTP packets of one stream back into frames for its decoder; null while a frame
 * is not complete or a packet is dropped.
 */
public interface IRtpUnpacker {
	public IData unpack(RtpPacket packet);

	public void setDecoder(IDecoder decoder);
}
