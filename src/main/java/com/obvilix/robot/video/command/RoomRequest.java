/*
 * Adds a room id to the sender's identity; it stays 0 until setRoomId is called.
 */
package com.obvilix.robot.video.command;

/**
 * A request about one room.
 */
public class RoomRequest extends UserRequest {
	private int roomId;

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
}
