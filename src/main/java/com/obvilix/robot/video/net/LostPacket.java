/*
 * Records one missing RTP sequence number with timing fields and a sent flag, and orders such
 * records by sequence number.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.rtp.RtpObject;

public class LostPacket implements RtpObject, Comparable<LostPacket> 
{
	public short sequNo; 
	public long lostTime; 
	public boolean isSent;
	public long forwardTime;
	public long recvTime;
	
 	/**
 	 * Only sequNo and lostTime are set here; isSent starts false and both times start at 0.
 	 */
 	public LostPacket(short sequNo, long time) 
	{
		this.sequNo = sequNo;
		this.lostTime = time;
	}
	
	@Override
	public int compareTo(LostPacket other) {
		// Plain difference of signed shorts.
		return this.sequNo - other.sequNo;
	}

	@Override
	public short getRtpSequNo() {
		return sequNo;
	}

	@Override
	public String toString() {
		return "LostPacket [sequNo=" + sequNo + ", lostTime=" + lostTime + ", isSent=" + isSent + ", forwardTime=" + forwardTime + ", recvTime=" + recvTime + "]";
	}
	
}
