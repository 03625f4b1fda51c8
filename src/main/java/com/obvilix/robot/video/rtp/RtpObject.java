package com.obvilix.robot.video.rtp;

/**
 * Anything that carries an RTP sequence number (0..32767).
 */
public interface RtpObject {
	public short getRtpSequNo();
}
