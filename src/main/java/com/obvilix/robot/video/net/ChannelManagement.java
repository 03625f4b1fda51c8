package com.obvilix.robot.video.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media channels that have been opened.
 */
public class ChannelManagement {
	private static final List<Channel> sChannels = new ArrayList<Channel>();

	public static synchronized void addChannel(Channel channel) {
		if (channel != null && !sChannels.contains(channel)) {
			sChannels.add(channel);
		}
	}
}
