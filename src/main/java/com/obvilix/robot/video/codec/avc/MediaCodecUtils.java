/*
 * Turns numeric camera preview formats and encoder color-format constants into readable names for
 * log lines. Preview formats are handed to CameraUtils, and encoder formats are matched here
 * against the CodecCapabilities constants.
 */
package com.obvilix.robot.video.codec.avc;

import android.media.MediaCodecInfo.CodecCapabilities;

import com.obvilix.robot.video.av.CameraUtils;

/**
 * Names of camera preview formats and encoder color formats, for the logs.
 */
public class MediaCodecUtils {

	/**
	 * Only forwards to CameraUtils, so this class and the camera code always name preview formats
	 * the same way.
	 */
	public static String getPreviewFormatString(int format) {
		return CameraUtils.getPreviewFormatString(format);
	}

	public static String getColorFormatString(int colorFormat) {
		switch (colorFormat) {
		case CodecCapabilities.COLOR_FormatYUV420Planar:
			return "COLOR_FormatYUV420Planar";
		case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			return "COLOR_FormatYUV420PackedPlanar";
		case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			return "COLOR_FormatYUV420SemiPlanar";
		case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			return "COLOR_FormatYUV420PackedSemiPlanar";
		case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			return "COLOR_TI_FormatYUV420PackedSemiPlanar";
		case CodecCapabilities.COLOR_FormatYUV420Flexible:
			return "COLOR_FormatYUV420Flexible";
		case CodecCapabilities.COLOR_FormatSurface:
			return "COLOR_FormatSurface";
		// Every unlisted value gets this one fixed string, so two different unlisted formats log
		// the same text and the number itself is lost.
		default:
			return "unknown color format";
		}
	}
}
