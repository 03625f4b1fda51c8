/*
 * A push with no response class in the table, so no reply type is registered for it.
 */
package com.obvilix.robot.video.command;

/**
 * Pushed by the video server when a user enters the room.
 */
public class JoinRoomRequest extends Message {
	private RoomUser roomUser;

	public RoomUser getRoomUser() {
		return roomUser;
	}
}
