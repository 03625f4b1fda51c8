/*
 * VideoInput sets size, frame rate and bit rate before open, then passes each whole preview frame
 * to encode with an output buffer it owns.
 */
package com.obvilix.robot.video.codec;

public interface VideoEncoder {
	public boolean open();

	public void close();

	public int getVideoWidth();

	public int getVideoHeight();

	public void setVideoSize(int w, int h);

	public int getFramerate();

	public void setFramerate(int f);

	public int getBitrate();

	public void setBitrate(int b);

	/**
	 * Encodes one raw frame; returns the number of Annex-B bytes written to dst, or -1 on error.
	 */
	public int encode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity);
}
