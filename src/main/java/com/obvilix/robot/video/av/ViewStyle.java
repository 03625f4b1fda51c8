package com.obvilix.robot.video.av;

/**
 * 视频窗口类型<br>
 */
public enum ViewStyle {
	ThumbView, // 缩略窗口
	FullView, // 全屏窗口
}
