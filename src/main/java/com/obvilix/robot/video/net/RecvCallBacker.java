/*
 * Receives one decoded IData; RecvThread calls it on its processing thread.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.command.IData;

public interface RecvCallBacker 
{
	public void onCallBack(IData data);
}
