package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;

/**
 * Channel to the logic server on this device, over a LocalSocketEx.
 */
public class LocalChannel extends Channel {
	private static final String TAG = "LocalChannel";

	public LocalChannel() {
		LocalSocketEx socket = new LocalSocketEx();
		socket.setChannel(this);
		setSocket(socket);
	}

	@Override
	public int open() {
		log.d(TAG, "open()");
		if (mSocket == null) {
			LocalSocketEx socket = new LocalSocketEx();
			socket.setChannel(this);
			setSocket(socket);
		}
		return super.open();
	}
}
