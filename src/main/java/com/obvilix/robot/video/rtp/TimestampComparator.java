package com.obvilix.robot.video.rtp;

import java.util.Comparator;

/**
 * Orders packets for sending: by timestamp, then stream, then sequence number across the wrap.
 * Two different packets never compare equal, so a sorted set keeps both.
 */
public class TimestampComparator implements Comparator<RtpPacket> {
	@Override
	public int compare(RtpPacket a, RtpPacket b) {
		if (a == b) {
			return 0;
		}
		if (a.timestamp != b.timestamp) {
			return a.timestamp < b.timestamp ? -1 : 1;
		}
		if (a.ssrc != b.ssrc) {
			return a.ssrc < b.ssrc ? -1 : 1;
		}
		if (a.payload != b.payload) {
			return a.payload < b.payload ? -1 : 1;
		}
		if (a.seq_no != b.seq_no) {
			return RtpObjectSet.isBack(a.seq_no, b.seq_no) ? -1 : 1;
		}
		return System.identityHashCode(a) < System.identityHashCode(b) ? -1 : 1;
	}
}
