package com.obvilix.robot.video.net;

/**
 * 连接状态
 */
public enum ConnectStatus {
	UnConnect, // 未连接
	Connecting, // 正在连接
	Connected, // 已连接
	ConnectFailed, // 连接失败
	DisConnect, // 已断开
	NetUnAvailable, // 无网络
}
