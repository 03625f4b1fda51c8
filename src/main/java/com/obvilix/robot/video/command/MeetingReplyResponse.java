/*
 * Answer-reply response naming the room and the video server to join.
 */
package com.obvilix.robot.video.command;

public class MeetingReplyResponse extends RoomResponse {
}
