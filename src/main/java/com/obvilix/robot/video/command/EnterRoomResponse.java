/*
 * Filled by Gson from the enter-room reply. Callers read the UDP media endpoint and the first
 * member list from it.
 */
package com.obvilix.robot.video.command;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's UDP address for media and the users already in it.
 */
public class EnterRoomResponse extends Response {
	private String videoServer;
	private int videoPort;
	/**
	 * Starts as an empty list, so a reply without roomUsers gives an empty list rather than null.
	 */
	private List<RoomUser> roomUsers = new ArrayList<RoomUser>();

	public String getVideoServer() {
		return videoServer;
	}

	public int getVideoPort() {
		return videoPort;
	}

	public List<RoomUser> getRoomUsers() {
		return roomUsers;
	}
}
