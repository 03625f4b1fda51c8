/*
 * Maps a size-type code to a new Size holding that video width and height; any code outside 1 to 4
 * gets 320x240.
 */
package com.obvilix.robot.video.av;

import com.obvilix.robot.video.comm.Size;

/**
 * 视频大小类型<br>
 *
 */
public class VideoSizeType {
	/**
	 * The codes start at 1, so a zero or unset type matches no case and falls to the default.
	 */
	public static final int SIZE_320X240 = 1;
	public static final int SIZE_640X480 = 2;
	public static final int SIZE_1280X720 = 3;
	public static final int SIZE_1920X1080 = 4;
	
	/**
	 * 根据类型获取视频大小
	 * 
	 * @param type
	 * @return
	 */
	public static Size getVideoSize(int type) {
		Size size = new Size(320, 240);
		
		switch (type) {
		case SIZE_320X240:
			size.width = 320;
			size.height = 240;
			break;
			
		case SIZE_640X480:
			size.width = 640;
			size.height = 480;
			break;
			
		case SIZE_1280X720:
			size.width = 1280;
			size.height = 720;
			break;
			
		case SIZE_1920X1080:
			size.width = 1920;
			size.height = 1080;
			break;
			
		// Codes such as 0 or 5 land here and get 320x240, the same as SIZE_320X240.
		default:
			size.width = 320;
			size.height = 240;
			break;
		}
		
		return size;
	}
}
