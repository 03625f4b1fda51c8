package com.obvilix.robot.video.net;

public interface ConnectListener {
	void onSuccess();

	void onFailed(int error);

	void onDisconnected(int error);
}
