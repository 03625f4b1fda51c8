package com.obvilix.robot.video.sdk;

/**
 * Result of one command: onSuccess with the response (or the logged-in User), onFailed with the
 * server's ret, -1001 (not connected) or -1002 (timeout).
 */
public interface CmdCallBacker {
	void onSuccess(Object obj);

	void onFailed(int error);
}
