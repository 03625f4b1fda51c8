package com.obvilix.robot.video.sdk;

/**
 * 登录状态
 */
public enum LoginStatus {
	UnLogin, // 未登录
	LoginSuccess, // 登录成功
	LoginFailed, // 登录失败
}
