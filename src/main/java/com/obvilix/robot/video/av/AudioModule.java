/*
 * Groups microphone capture and remote playback on one channel and encoder type, opening only the
 * sides enabled by the send and receive flags. Each open call builds a fresh AudioInput or
 * AudioOutput. close shuts down whichever exist and drops them.
 */
package com.obvilix.robot.video.av;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.net.Channel;

public class AudioModule {
	private final static String TAG = "AudioModule";
	
	private Channel mChannel;
	private int mEncoderType;
	private boolean mEnableSend = true;	// 是否发送音频
	private boolean mEnableRecv = true;	// 是否接收音频
	private AudioInput mAudioInput;
	private AudioOutput mAudioOutput;
	
	public AudioModule(Channel channel, int type, boolean enableSend, boolean enableRecv) {
		mChannel = channel;
		mEncoderType = type;
		mEnableSend = enableSend;
		mEnableRecv = enableRecv;
	}
	
	public void setChannel(Channel channel) {
		mChannel = channel;
	}
	
	public void setEncoderType(int type) {
		mEncoderType = type;
	}
	
	/**
	 * 开启/关闭音频发送
	 */
	public void enableSend(boolean b) {
		// Takes effect on the next open; a side that is already open is not started or stopped.
		mEnableSend = b;
	}
	
	/**
	 * 开启/关闭音频接收
	 */
	public void enableRecv(boolean b) {
		mEnableRecv = b;
	}
	
	public boolean open() {
		log.d(TAG, "open()");
		boolean inputOpened = true;
		boolean outputOpened = true;
		if (mEnableSend) {
			inputOpened = openAudioInput();
		}
		if (mEnableRecv) {
			outputOpened = openAudioOutput();
		}
		// A disabled side counts as success, and playback is still opened when capture fails, so
		// false means at least one enabled side failed to open.
		return inputOpened && outputOpened;
	}
	
	/**
	 * 启动本端音频采集
	 */
	public boolean openAudioInput() {
		log.d(TAG, "openAudioInput()");
		mAudioInput = new AudioInput(mChannel, mEncoderType);
		return mAudioInput.open();
	}
	
	/**
	 * 启动远端音频播放
	 */
	public boolean openAudioOutput() {
		log.d(TAG, "openAudioOutput()");
		mAudioOutput = new AudioOutput(mChannel, mEncoderType);
		return mAudioOutput.open();
	}
	
	/**
	 * 关闭本端/远端音频
	 */
	public void close() {
		log.d(TAG, "close()");
		closeAudioInput();
		closeAudioOutput();
	}
	
	/**
	 * 关闭本端音频采集
	 */
	public void closeAudioInput() {
		log.d(TAG, "closeAudioInput()");
		if (mAudioInput != null) {
			mAudioInput.close();
			mAudioInput = null;
		}
	}
	
	/**
	 * 关闭远程音频播放
	 */
	public void closeAudioOutput() {
		log.d(TAG, "closeAudioOutput()");
		if (mAudioOutput != null) {
			mAudioOutput.close();
			mAudioOutput = null;
		}
	}
}
