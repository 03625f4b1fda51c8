/*
 * Identifies an RTP stream by payload type and SSRC, for use as a map key; Id and Role travel with
 * it but take no part in equality.
 */
package com.obvilix.robot.video.net;

public class RtpIdent {
	public long Id;
	public int PayloadType;
	public int SSRC;
	public String Role;
	
	public RtpIdent() {
		super();
	}

	public RtpIdent(int payloadType, int SSRC) {
		super();
		this.PayloadType = payloadType;
		this.SSRC = SSRC;
	}

	@Override
	public final int hashCode() {
		// Every instance hashes to 0, which agrees with equals; hash maps then tell keys apart by
		// equals alone.
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		
		if (this == obj)
			return true;
		
		if (obj instanceof RtpIdent) {
			RtpIdent ident = (RtpIdent)obj;
			return (PayloadType == ident.PayloadType && SSRC == ident.SSRC);
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return "RtpIdent [PayloadType=" + PayloadType + ", SSRC=" + SSRC + "]";
	}
}
