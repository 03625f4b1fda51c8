/*
 * Reorders a YV12 frame (Y, V, U planes) into I420 order (Y, U, V) in dstData. Example: for 4x4,
 * source bytes 16-19 move to 20-23.
 */
package com.obvilix.robot.video.codec.avc;

/**
 * Copies Y, then swaps the two quarter-size chroma planes.
 */
class Yv12ToI420 implements IYUVConverter {
	
	@Override
	public void Convert(byte[] srcData,byte[] dstData,int width,int height){
		int ySize = width * height;
        int uSize = ySize / 4;
        
        System.arraycopy(srcData, 0, dstData, 0, ySize);
        System.arraycopy(srcData, ySize, dstData, ySize + uSize, uSize);
        System.arraycopy(srcData, ySize + uSize, dstData, ySize, uSize);
	}

	
	
}
