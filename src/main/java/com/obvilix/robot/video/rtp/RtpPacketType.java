package com.obvilix.robot.video.rtp;

/**
 * Kind of H.264 RTP packet, read from the NAL header of its payload (RFC 6184).
 */
public enum RtpPacketType {
	RTPPACKET_SPS,
	RTPPACKET_PPS,
	RTPPACKET_SINGLENALU,
	RTPPACKET_AGGREGATION,
	RTPPACKET_FRAGMENTATION
}
