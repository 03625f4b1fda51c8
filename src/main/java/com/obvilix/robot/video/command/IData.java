/*
 * A common view over packets and messages, so Channel and the sockets can send either one without
 * knowing which it is.
 */
package com.obvilix.robot.video.command;

/**
 * Bytes that a socket sends or hands back: getLength bytes of getData from getOffset.
 */
public interface IData {
	byte[] getData();

	int getOffset();

	int getLength();
}
