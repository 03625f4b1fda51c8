package com.obvilix.robot.video.av;

import android.hardware.Camera;

import com.obvilix.robot.video.comm.Size;
import com.obvilix.robot.video.sdk.NetSpeedTest;

/**
 * 视频大小策略类<br>
 *
 */
public class VideoSizePolicy {
	public final static String TAG = "VideoSizePolicy";
	
	/**
	 * 根据偏好设置，网络速度，摄像头支持情况调整视频大小
	 * 
	 * @param size
	 * @return
	 */
	public static Size getSupportVideoSize(Size size) {
		int netSpeed = NetSpeedTest.getNetSpeed();
		Size maxSize = getMaxVideoSizeByNet(netSpeed);
		
		Size sz = size;
		// The network limit is used whenever it orders below the requested size.
		if (maxSize.compareTo(size) < 0) {
			sz = maxSize;
		}
		
		return getSupportVideoSizeByCamera(0, sz);
	}
	
	/**
	 * 根据网络速度获取视频的大小
	 * 
	 * @param netSpeed
	 * @return
	 */
	public static Size getMaxVideoSizeByNet(int netSpeed) {
		VideoParam param;
		// Picks the largest entry whose low bitrate the speed reaches.
		// Below the lowest it falls through to 320x240.
		for (int index = VideoParam.params.length - 1; index >= 0; index--) {
			param = VideoParam.params[index];
			if (netSpeed >= param.Bitrates[VideoParam.BITRATE_LOW]) {
				return new Size(param.VideoWidth, param.VideoHeight);
			}
		}
		
		return new Size(VideoParam.params[0].VideoWidth, VideoParam.params[0].VideoHeight);
	}
	
	/**
	 * 根据摄像头的分辨率设置视频大小
	 * 
	 * @param cameraId
	 * @param size
	 * @return
	 */
	public static Size getSupportVideoSizeByCamera(int cameraId, Size size) {
		// Camera.open throws if the camera is already in use, and the camera must be released
		// before returning.
		Camera camera = Camera.open(cameraId);
		Camera.Size sz = CameraUtils.getOptimalSize(camera.getParameters().getSupportedPreviewSizes(), size.width, size.height);
		camera.release();
		
		// The caller's own instance is returned when the camera supports that size exactly.
		if (sz.width != size.width || sz.height != size.height) {
			return new Size(sz.width, sz.height);
		} else {
			return size;
		}
	}
}
