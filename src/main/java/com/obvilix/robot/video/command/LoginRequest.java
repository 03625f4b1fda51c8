/*
 * Login request with the inherited identity plus a source string that is sent only in the JSON.
 */
package com.obvilix.robot.video.command;

public class LoginRequest extends UserRequest {
	private String source;

	public void setSource(String source) {
		this.source = source;
	}
}
