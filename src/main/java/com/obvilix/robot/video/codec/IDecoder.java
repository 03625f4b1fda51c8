/*
 * Shared by audio and video decoders: open, then decode into the caller's buffer repeatedly,
 * calling reset after a loss, then close.
 */
package com.obvilix.robot.video.codec;

/**
 * A decoder an RTP unpacker can reset after a lost packet.
 */
public interface IDecoder {
	public boolean open();

	public void close();

	/**
	 * Drops what the decoder holds, so decoding starts again at the next key frame.
	 */
	public void reset();

	/**
	 * Returns the number of decoded bytes (0 when none are ready yet), or -1 on error.
	 */
	public int decode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity);
}
