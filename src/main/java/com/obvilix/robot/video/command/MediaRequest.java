/*
 * Base for requests that tell the peer how the sender will stream. The values are set in one video
 * group and one audio group, then read back by getters and serialized to JSON along with the
 * inherited identity.
 */
package com.obvilix.robot.video.command;

/**
 * A request that carries the sender's video and audio parameters.
 */
public class MediaRequest extends UserRequest {
	private int videoWidth;
	private int videoHeight;
	private int frameRate;
	private int bitRate;
	private int sampleRate;
	private int channel;
	private int audioFormat;

	/**
	 * Sets all four video values together. Until this is called, each one is sent as 0.
	 */
	public void setVideoParam(int width, int height, int frameRate, int bitRate) {
		this.videoWidth = width;
		this.videoHeight = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
	}

	/**
	 * The audio values are likewise 0 until this is called, and they are stored exactly as given,
	 * with no check.
	 */
	public void setAudioParam(int sampleRate, int channel, int audioFormat) {
		this.sampleRate = sampleRate;
		this.channel = channel;
		this.audioFormat = audioFormat;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannel() {
		return channel;
	}

	public int getAudioFormat() {
		return audioFormat;
	}
}
