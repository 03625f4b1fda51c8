/*
 * Copies luma, then steps through the width*height/2 chroma bytes two at a time and exchanges each
 * pair in place. For 640x480 that is 153600 chroma bytes, or 76800 swaps.
 */
package com.obvilix.robot.video.codec.avc;

/**
 * NV21 (Y, then interleaved V/U) to NV12 (Y, then interleaved U/V): each chroma pair swapped.
 */
class Nv21ToNv12 implements IYUVConverter {

	@Override
	public void Convert(byte[] srcData, byte[] dstData, int width, int height) {
		int ySize = width * height;
		int uvSize = ySize / 2;
		System.arraycopy(srcData, 0, dstData, 0, ySize);
		for (int i = 0; i < uvSize; i += 2) {
			dstData[ySize + i] = srcData[ySize + i + 1];
			dstData[ySize + i + 1] = srcData[ySize + i];
		}
	}
}
