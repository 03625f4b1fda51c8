/*
 * Two fixed audio timing constants exposed through static getters; nothing here changes at run
 * time.
 */
package com.obvilix.robot.video.codec.ilbc;

/**
 * iLBC parameters the native RTP session times its packets by: 8 kHz speech in 20 ms frames.
 */
public class IlbcEncoder {
	private static final int SAMPLING_FREQUENCY = 8000;
	private static final int FRAME_MS = 20;

	public static int getSamplingFrequency() {
		return SAMPLING_FREQUENCY;
	}

	/**
	 * Frames recorded per second.
	 */
	public static int getRecordFps() {
		// 1000 / 20 = 50 frames per second. Integer division would truncate if FRAME_MS stopped
		// dividing 1000.
		return 1000 / FRAME_MS;
	}
}
