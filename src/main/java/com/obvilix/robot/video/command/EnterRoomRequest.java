/*
 * A media request that also names the room. roomId has no getter and reaches the server only
 * through the JSON.
 */
package com.obvilix.robot.video.command;

public class EnterRoomRequest extends MediaRequest {
	private int roomId;

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
}
