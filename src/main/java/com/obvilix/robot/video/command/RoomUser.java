package com.obvilix.robot.video.command;

/**
 * A member of a video room with the media parameters it entered with.
 */
public class RoomUser extends User {
	private int videoWidth;
	private int videoHeight;
	private int frameRate;
	private int bitRate;
	private int sampleRate;
	private int channel;
	private int audioFormat;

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
