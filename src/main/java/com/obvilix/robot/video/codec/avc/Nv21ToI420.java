/*
 * Copies luma as is, then splits each interleaved chroma pair: the odd source byte goes to the
 * first output plane and the even byte to the second. For 640x480 that is 307200 luma bytes and
 * 76800 pairs.
 */
package com.obvilix.robot.video.codec.avc;

/**
 * NV21 (Y, then interleaved V/U) to I420 (Y, then the U plane, then the V plane).
 */
class Nv21ToI420 implements IYUVConverter {

	@Override
	public void Convert(byte[] srcData, byte[] dstData, int width, int height) {
		int ySize = width * height;
		int uSize = ySize / 4;
		System.arraycopy(srcData, 0, dstData, 0, ySize);
		for (int i = 0; i < uSize; i++) {
			dstData[ySize + i] = srcData[ySize + i * 2 + 1];
			dstData[ySize + uSize + i] = srcData[ySize + i * 2];
		}
	}
}
