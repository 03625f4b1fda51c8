/*
 * Reply naming the room to join and the TCP endpoint to reach it on. All three fields come only
 * from the JSON and are null or 0 when absent.
 */
package com.obvilix.robot.video.command;

/**
 * A response that names the room and the video server (TCP) to enter it on.
 */
public class RoomResponse extends Response {
	private int roomId;
	private String videoServer;
	private int port;

	public int getRoomId() {
		return roomId;
	}

	public String getVideoServer() {
		return videoServer;
	}

	public int getPort() {
		return port;
	}
}
