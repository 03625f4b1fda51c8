package com.obvilix.robot.video.net;

import com.obvilix.robot.video.command.IData;

public interface ISendThread {
	/**
	 * Opens the socket if needed and starts sending; 0 on success.
	 */
	int start();

	void stop();

	/**
	 * Queues data for sending.
	 */
	void add(IData data);
}
