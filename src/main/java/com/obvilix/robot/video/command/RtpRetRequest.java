/*
 * A resend request sent through the room. SSRC, payload and sequNo pick one packet out of the
 * stream of the user named by retRole and retId.
 */
package com.obvilix.robot.video.command;

/**
 * Asks the user (retRole, retId) to resend the RTP packet sequNo of its stream SSRC/payload.
 */
public class RtpRetRequest extends RoomRequest {
	private String retRole;
	private long retId;
	private int SSRC;
	private byte payload;
	/**
	 * A signed short, so sequence numbers above 32767 are stored and serialized as negatives:
	 * 40000 becomes -25536.
	 */
	private short sequNo;

	public void setRetRole(String retRole) {
		this.retRole = retRole;
	}

	public void setRetId(long retId) {
		this.retId = retId;
	}

	public int getSSRC() {
		return SSRC;
	}

	public void setSSRC(int SSRC) {
		this.SSRC = SSRC;
	}

	public byte getPayload() {
		return payload;
	}

	public void setPayload(byte payload) {
		this.payload = payload;
	}

	public short getSequNo() {
		return sequNo;
	}

	public void setSequNo(short sequNo) {
		this.sequNo = sequNo;
	}
}
