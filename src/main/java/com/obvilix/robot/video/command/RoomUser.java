/*
 * A User plus video dimensions. The dimensions have getters only, so they are set by Gson when
 * member lists are parsed.
 */
package com.obvilix.robot.video.command;

/**
 * A member of a video room with the video size it entered with.
 */
public class RoomUser extends User {
	private int videoWidth;
	private int videoHeight;

	public RoomUser(String role, long id) {
		super(role, id);
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}
}
