/*
 * Copies the width*height luma bytes, then reads two source planes of width*height/4 bytes each
 * and writes them into one interleaved region of width*height/2 bytes. For 320x240 that is 76800
 * luma bytes and two 19200-byte planes.
 */
package com.obvilix.robot.video.codec.avc;

/**
 * Interleaves chroma after Y: the first source plane fills odd bytes and the second fills even
 * bytes.
 */
class Yv12ToNv12 implements IYUVConverter {
	
	@Override
	public void Convert(byte[] srcData,byte[] dstData,int width,int height){
		
		int ySize = width * height;
		System.arraycopy(srcData, 0, dstData, 0, ySize);
		int uSize = ySize / 4;
		for (int i = 0; i < uSize; i++) {
			dstData[ySize + i * 2 + 1] = srcData[ySize + i];
		}
		for (int i = 0; i < uSize; i++) {
			dstData[ySize + i * 2] = srcData[ySize + uSize + i];
		}

	}

	
	
}
