/*
 * Contract for rewriting one 4:2:0 frame's bytes from srcData into a caller-supplied dstData.
 */
package com.obvilix.robot.video.codec.avc;

/**
 * Converts one YUV 4:2:0 frame of width x height from the camera's layout to the encoder's.
 */
public interface IYUVConverter {
	public void Convert(byte[] srcData, byte[] dstData, int width, int height);
}
