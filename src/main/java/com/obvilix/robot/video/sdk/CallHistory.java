package com.obvilix.robot.video.sdk;

import com.obvilix.robot.video.command.User;

/**
 * 通话记录: the user of a call and when it ended (ms since the epoch).
 */
public class CallHistory {
	private User mUser;
	private long mTime;

	public CallHistory(User user, long time) {
		mUser = user;
		mTime = time;
	}

	public User getUser() {
		return mUser;
	}

	public long getTime() {
		return mTime;
	}

	@Override
	public String toString() {
		return "CallHistory [user=" + mUser + ", time=" + mTime + "]";
	}
}
