package com.obvilix.robot.video.sdk;

/**
 * 会议事件. The object passed with an event is the command received, or for CommandNotExecute
 * and CommandTimeout the number of the request concerned.
 */
public enum Event {
	CommandNotExecute, // 指令未执行
	CommandTimeout, // 指令超时
	LoginResponse,
	FriendAddResponse,
	MeetingInviteRequest,
	MeetingInviteResponse,
	MeetingInviteCancelRequest,
	MeetingInviteCancelResponse,
	MeetingReplyRequest,
	MeetingReplyResponse,
	EnterRoomResponse,
	JoinRoomRequest,
	ExitRoomRequest,
	ExitRoomResponse,
	ForwardRequest,
	ForwardResponse,
	RtpRetRequest,
	RtpRetResponse,
}
