/*
 * Invite reply naming the room and the video server to enter it on.
 */
package com.obvilix.robot.video.command;

public class MeetingInviteResponse extends RoomResponse {
}
