/*
 * Channel that always carries a UDP socket, creating one again on open if none is set, and passes
 * send destinations on to it.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;

public class UdpChannel extends Channel {
	private static final String TAG = "UdpChannel";

	public UdpChannel() {
		super();

		UdpSocket socket = new UdpSocket();
		socket.setChannel(this);
		setSocket(socket);
	}

	public UdpChannel(int localPort) {
		this();
		setLocalPort(localPort);
	}

	public UdpChannel(String localIp, int localPort) {
		this();
		setLocalIp(localIp);
		setLocalPort(localPort);
	}

	@Override
	public int open() {
		log.d(TAG, "open()");

		// If the socket was removed after construction, a new one is linked back to this channel
		// before opening.
		if(mSocket == null) {
			UdpSocket socket = new UdpSocket();
			socket.setChannel(this);
			setSocket(socket);
		}
		return super.open();
	}

	public void addSendAdderss(String ip, int port) {
		log.d(TAG, "addSendAdderss()");
		if (mSocket instanceof UdpSocket) {
			((UdpSocket) mSocket).addSendAdderss(ip, port);
		}
	}
}
