/*
 * Login reply carrying an id and a user name, both filled by Gson from the JSON.
 */
package com.obvilix.robot.video.command;

public class LoginResponse extends Response {
	private long id;
	private String userName;

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}
}
