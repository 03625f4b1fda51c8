/*
 * Finds free local ports by scanning even UDP ports upward from a shared base and briefly binding
 * each one. Both methods synchronize on the class, so changing the base never interleaves with a
 * scan.
 */
package com.obvilix.robot.video.comm;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Hands out local UDP ports for media channels, starting from a base port.
 */
public class PortManager {
	private static final String TAG = "PortManager";
	/**
	 * The base shared by all callers. setInitPort moves where later scans begin, and 9000 is used
	 * until it is called.
	 */
	private static int sInitPort = 9000;

	public static synchronized void setInitPort(int port) {
		sInitPort = port;
	}

	/**
	 * The first even port from the base (the base itself if even) that a UDP socket can bind,
	 * or -1 when none up to 65534 is free.
	 */
	public static synchronized int getRandoomAvailEvenPort() {
		// An odd base rounds up: 9001 starts the scan at 9002. A zero or negative base fails the
		// port > 0 test at once and returns -1.
		int port = sInitPort % 2 == 0 ? sInitPort : sInitPort + 1;
		for (; port > 0 && port <= 65534; port += 2) {
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket(port);
				// The return still runs the finally block, so the probe socket is closed and the
				// port released before the caller gets it.
				return port;
			} catch (SocketException e) {
				// A bind failure only moves the scan on to the next even port.
				log.v(TAG, "port " + port + " in use");
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
		return -1;
	}
}
