/*
 * Base for replies. ret has no setter here; Gson fills it, and a reply without ret reads as 0,
 * which means success.
 */
package com.obvilix.robot.video.command;

/**
 * A response: ret 0 is success, anything else the server's error code.
 */
public class Response extends Message {
	private int ret;

	public int getRet() {
		return ret;
	}
}
