package com.obvilix.robot.video.av;

/**
 * 视频参数<br>
 *
 */
public class VideoParam {
	public int VideoWidth, VideoHeight;		// 视频宽度和高度
	public int FrameRate;					// 帧率
	public int[] FrameRates;
	public int Bitrate;						// 码率
	public int[] Bitrates;
	
	/**
	 * 构造VideoParam对象
	 * 
	 * @param width
	 * @param height
	 * @param frameRates
	 * @param bitrates
	 */
	private VideoParam(int width, int height, int[] frameRates, int[] bitrates) {
		this.VideoWidth = width;
		this.VideoHeight = height;
		this.FrameRates = frameRates;
		this.Bitrates = bitrates;
	}

	// 帧率，码率数字与对应的值之间的对应关系
	public static final int FRAMERATE_LOW = 0;
	public static final int FRAMERATE_MEDIUM = 1;
	public static final int FRAMERATE_HIGH = 2;

	public static final int BITRATE_LOW = 0;
	public static final int BITRATE_MEDIUM = 1;
	public static final int BITRATE_HIGH = 2;

	// 视频参数配置表，低中高清晰度，帧率，码率
	public static VideoParam[] params = { 
			new VideoParam(320, 240, 
					new int[] { 10, 20, 30 }, 
					new int[] { 64000, 128000, 256000 }),
			new VideoParam(640, 480,
					new int[] { 15, 20, 30 }, 
					new int[] {256000, 512000, 1024000 }),
			new VideoParam(1280, 720,
					new int[] { 10, 20, 30 }, 
					new int[] {1024000, 2048000, 4096000 }),
			new VideoParam(1920, 1080, 
					new int[] { 10, 20, 30 }, 
					new int[] {2048000, 4096000, 8192000 }),
			};

	/**
	 * 获取指定的视频参数对象
	 * 
	 * @param width
	 * @param height
	 * @param framerateIdx
	 * @param bitrateIdx
	 * @return
	 */
	public static VideoParam getVideoParam(int width, int height,
			int framerateIdx, int bitrateIdx) {
		// An exact size match comes first.
		for (VideoParam param : params) {
			if (param.VideoWidth == width && param.VideoHeight == height) {
				// setParam writes into the shared table entry, so every caller gets the same
				// instance and later calls overwrite its FrameRate and Bitrate.
				setParam(param, framerateIdx, bitrateIdx);
				return param;
			}
		}

		// Next, the first entry in table order that matches either the width or the height.
		for (VideoParam param : params) {
			if (param.VideoWidth == width || param.VideoHeight == height) {
				setParam(param, framerateIdx, bitrateIdx);
				return param;
			}
		}

		// Next, the largest entry whose area fits in the requested area. This relies on the table being sorted by ascending size.
		for (int index = params.length - 1; index >= 0; index--) {
			VideoParam param = params[index];
			if (width * height >= param.VideoWidth * param.VideoHeight) {
				setParam(param, framerateIdx, bitrateIdx);
				return param;
			}
		}

		// Requests smaller than every entry fall back to 320x240.
		VideoParam param = params[0];
		setParam(param, framerateIdx, bitrateIdx);
		return param;
	}

	/**
	 * 设置视频参数
	 * 
	 * @param param
	 * @param framerateIdx
	 * @param bitrateIdx
	 */
	private static void setParam(VideoParam param, int framerateIdx,
			int bitrateIdx) {
		param.FrameRate = getValue(param.FrameRates, framerateIdx);
		param.Bitrate = getValue(param.Bitrates, bitrateIdx);
	}

	/**
	 * 获取帧率和码率
	 * 
	 * @param array
	 * @param index
	 * @return
	 */
	private static int getValue(int[] array, int index) {
		// An out-of-range index falls back to the first, lowest value, and an empty array gives 0.
		if (index >= 0 && index < array.length) {
			return array[index];
		}

		if (array.length > 0) {
			return array[0];
		}

		return 0;
	}

	/**
	 * 覆写toString()方法
	 */
	@Override
	public String toString() {
		return "VideoParam [VideoWidth=" + VideoWidth + ", VideoHeight="
				+ VideoHeight + ", FrameRate=" + FrameRate + ", Bitrate="
				+ Bitrate + "]";
	}

}
