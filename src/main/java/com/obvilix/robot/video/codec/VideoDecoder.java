/*
 * Adds frame size access to IDecoder for video streams.
 */
package com.obvilix.robot.video.codec;

public interface VideoDecoder extends IDecoder {
	public int getVideoWidth();

	public int getVideoHeight();

	public void setVideoSize(int w, int h);
}
