package com.obvilix.robot.video.net;

public interface IRecvThread {
	/**
	 * Opens the socket if needed and starts receiving; 0 on success.
	 */
	int start();

	void stop();
}
