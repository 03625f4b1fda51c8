/*
 * VideoInput implements it and encodes each frame before returning.
 */
package com.obvilix.robot.video.av;

/**
 * Gets each camera preview frame; the buffer is reused for the next frame.
 */
public interface PreviewFrameCallBacker {
	public void onPreviewFrame(byte[] data);
}
