package com.obvilix.robot.video.net;

import com.obvilix.robot.video.rtp.RtpPacket;

/**
 * Cuts an encoded frame into RTP packets of one stream and queues them on the send thread.
 */
public interface IRtpPacker {
	public void setSendThread(ISendThread sendThread);

	public void setPayloadType(int payloadType);

	public void setSSRC(int SSRC);

	/**
	 * Returns the length of the packed frame.
	 */
	public int pack(RtpPacket dataPacket);
}
