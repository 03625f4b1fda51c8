package com.obvilix.robot.video.net;

/**
 * Called with a channel id, a timestamp, a retry count, a channel number and a sequence number.
 */
public interface RetRequestCallBacker 
{
	public  void onExec(String channelId, long timestamp, int retryCount, byte channedNo, short sequNo);
}
