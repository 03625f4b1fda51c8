package com.obvilix.robot.video.sdk;

public interface EventListener {
	void onEvent(Event event, Object obj);
}
