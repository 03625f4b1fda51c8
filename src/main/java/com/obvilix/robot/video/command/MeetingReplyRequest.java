/*
 * Built by the invitee to answer an invite. The inviter fields have setters only and reach the
 * server through the JSON.
 */
package com.obvilix.robot.video.command;

/**
 * The answer to an invite: 1 agrees, 0 refuses. inviteType and inviteId name the inviter.
 */
public class MeetingReplyRequest extends UserRequest {
	/**
	 * A byte, so Gson writes it as the number 0 or 1 rather than as a boolean.
	 */
	private byte answer;
	private String nickName;
	private String inviteType;
	private long inviteId;

	public byte getAnswer() {
		return answer;
	}

	public void setAnswer(byte answer) {
		this.answer = answer;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setInviteType(String inviteType) {
		this.inviteType = inviteType;
	}

	public void setInviteId(long inviteId) {
		this.inviteId = inviteId;
	}
}
