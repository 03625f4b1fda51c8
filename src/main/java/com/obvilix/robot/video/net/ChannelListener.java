package com.obvilix.robot.video.net;

/**
 * Told of each channel a ServerListener accepts.
 */
public interface ChannelListener {
	void onAccept(Channel channel);
}
