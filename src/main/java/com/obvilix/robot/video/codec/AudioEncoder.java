/*
 * Call open before encode and close when done; CodecFactory supplies AacHardEncoder for it.
 */
package com.obvilix.robot.video.codec;

public interface AudioEncoder {
	public boolean open();

	public void close();

	/**
	 * Returns the number of encoded bytes written to dst (0 when none are ready yet), or -1 on
	 * error.
	 */
	public int encode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity);
}
