/*
 * Every request subclass takes the current default role when it is constructed. id stays 0 until
 * setId is called.
 */
package com.obvilix.robot.video.command;

/**
 * A request that names its sender by role and id; the role starts as Message's default role.
 */
public class UserRequest extends Message {
	private String role = getDefaultRole();
	private long id;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
