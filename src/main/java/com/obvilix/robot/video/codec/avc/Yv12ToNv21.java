/*
 * Runs the same plane-interleaving pass as Yv12ToNv12, with the two planes' destinations
 * exchanged. For 640x480 each source chroma plane is 76800 bytes, and they are merged into 153600
 * interleaved bytes after the luma.
 */
package com.obvilix.robot.video.codec.avc;

/**
 * Interleaves chroma after Y: the first source plane fills even bytes and the second fills odd
 * bytes. dst needs width*height*3/2 bytes.
 */
class Yv12ToNv21 implements IYUVConverter {
	
	@Override
	public void Convert(byte[] srcData,byte[] dstData,int width,int height){
		
		int ySize = width * height;
        System.arraycopy(srcData, 0, dstData, 0, ySize);
        int uSize = ySize / 4;
        // The first plane starts right after luma, at srcData[ySize]. The second starts at ySize +
        // uSize and is read by the loop below.
        for(int i = 0; i < uSize;i++){
        	dstData[ySize + i * 2] = srcData[ySize + i];
        }
        for(int i = 0; i < uSize;i++){
        	dstData[ySize + i * 2 + 1] = srcData[ySize + uSize + i];
        }
	}

	
	
}
