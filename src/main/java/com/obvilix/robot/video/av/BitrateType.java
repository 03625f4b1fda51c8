/*
 * Integer codes for three bitrate levels, from low to high.
 */
package com.obvilix.robot.video.av;

/**
 * Bitrate比特率(码率)
 */
public interface BitrateType {
	public final static int LOW = 0;
	public final static int MEDIUM = 1;
	public final static int HIGH = 2;
}
