package com.obvilix.robot.video.net;

/**
 * Called with the role, id, SSRC and payload type of a stream and the sequence number it missed.
 */
public interface RetRequestCallBacker 
{
	public  void onExec(String role, long id, int ssrc, byte payloadType, short sequNo);
}
