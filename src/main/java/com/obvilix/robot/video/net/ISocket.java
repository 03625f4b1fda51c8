package com.obvilix.robot.video.net;

import com.obvilix.robot.video.command.IData;

/**
 * A transport under a Channel. Its addresses live in the channel.
 */
public interface ISocket {
	int open();

	void close();

	boolean isOpened();

	boolean isClosed();

	/**
	 * Opened and not yet failed.
	 */
	boolean isActive();

	int send(byte[] data, int offset, int length);

	int send(IData data);

	/**
	 * Blocks for the next item; null for one that is skipped or on an error.
	 */
	IData receive();

	String getLocalIp();

	void setLocalIp(String localIp);

	int getLocalPort();

	void setLocalPort(int localPort);

	String getRemoteIp();

	void setRemoteIp(String remoteIp);

	int getRemotePort();

	void setRemotePort(int remotePort);
}
