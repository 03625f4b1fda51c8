/*
 * An invite that carries the sender's media parameters, a meeting name and the invitee given by
 * numberType and number. Only userName can be read back; the other fields travel only in the JSON.
 */
package com.obvilix.robot.video.command;

public class MeetingInviteRequest extends MediaRequest {
	private String userName;
	private String meetingName;
	private String numberType;
	private long number;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setMeetingName(String meetingName) {
		this.meetingName = meetingName;
	}

	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}

	public void setNumber(long number) {
		this.number = number;
	}
}
