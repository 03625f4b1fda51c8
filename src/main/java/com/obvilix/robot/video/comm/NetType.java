/*
 * Result of Utils.getNetWorkType; NONE also covers a network that exists but is not connected.
 */
package com.obvilix.robot.video.comm;

/**
 * 网络类型
 */
public enum NetType {
	NETTYPE_NONE, // 无网络
	NETTYPE_WIFI, // WIFI
	NETTYPE_MOBILE, // 移动网络
}
