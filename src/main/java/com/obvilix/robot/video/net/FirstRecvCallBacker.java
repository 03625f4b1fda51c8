package com.obvilix.robot.video.net;

/**
 * Told the address of the first peer a connectionless socket hears from.
 */
public interface FirstRecvCallBacker {
	void onRecvFirstPacket(String ip, int port);
}
