/*
 * Captures microphone PCM, skips quiet frames, encodes the rest and sends each as an RTP packet on
 * the channel. open sizes the buffers, creates the encoder and AudioRecord, and starts a thread
 * that owns them from then on. close only clears the open flag, and that thread then stops
 * recording and frees both. Packet timestamps are milliseconds since the base set by
 * setTimestampBase.
 */
package com.obvilix.robot.video.av;

import android.media.AudioRecord;

import com.obvilix.robot.video.codec.AudioEncoder;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.net.Channel;
import com.obvilix.robot.video.net.RtpIdent;
import com.obvilix.robot.video.net.RtpOverUdpChannel;
import com.obvilix.robot.video.rtp.RtpPacket;

public class AudioInput {
	private static final String TAG = "AudioInput";
	
	/**
	 * Frames whose getVolume result is 10 or lower are dropped, not encoded.
	 */
	private static final int MIN_VOLUME = 10; // 最小声音的音量阀值（用于判定是否采集数据发送）
	
	private int mEncoderType = CodecFactory.ENCODER_TYPE_MEDIACODEC;
	private	int	mSampleRate = AudioConfig.SAMPLERATE;
	private	volatile boolean	mIsOpened = false;
	private int mAudioBufferSize = 0;
	private int mFrameSize = 0;
	private Channel mChannel;
	private AudioRecord	mAudioRecord;	// 录音
	private AudioEncoder mAudioEncoder;
	private long mTimestampBase = 0;
	private int mTimestamp = 0;
	private Thread mThread;
	private RtpIdent mRtpIdent;
	
	public AudioInput(Channel channel, int encoderType) {
		mChannel = channel;
		mEncoderType = encoderType;
		mRtpIdent = new RtpIdent(98, 0);
	}

	public void setChannel(Channel channel) {
		mChannel = channel;
	}
	
	public void setEncoderType(int type) {
		mEncoderType = type;
	}
	
	/**
	 * 设置采样率
	 */
	public void	setSampleRate(int v) {
		mSampleRate = v;
	}
	
    public void setSSRC(int ssrc) {
        mRtpIdent.SSRC = ssrc;
    }
    
    /**
     * 设置时间基准
     */
    public void setTimestampBase(long base) {
    	mTimestampBase = base;
    }

	/**
	 * 是否打开状态
	 */
	public boolean isOpened() {
		return mIsOpened;
	}
	
	/**
	 * 打开
	 */
	public boolean open() {
		log.d(TAG, "open()");
		if (mIsOpened) {
			return mIsOpened;
		}

		mAudioBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioConfig.RECORDER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT);
		// Each read takes a quarter of the minimum buffer.
		mFrameSize = mAudioBufferSize / 4;
		log.d(TAG, "AudioBufferSize: "+mAudioBufferSize+", FrameSize: "+mFrameSize);
		// On error the method returns before any encoder or recorder is created, leaving mIsOpened
		// false.
		if(mAudioBufferSize == AudioRecord.ERROR_BAD_VALUE){
			log.e(TAG, "mAudioBufferSize error");
			return false;
		}
		
		// Only an RtpOverUdpChannel is given the ident as a packer; other channel types get no
		// setup here.
		if (mChannel instanceof RtpOverUdpChannel) {
			((RtpOverUdpChannel)mChannel).addRtpPacker(mRtpIdent);
		}
		
		mAudioEncoder = CodecFactory.createAudioEncoder(mEncoderType);
		mAudioEncoder.open();
		
		mAudioRecord = new AudioRecord(AudioConfig.AUDIO_SOURCE, mSampleRate, AudioConfig.RECORDER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT, mAudioBufferSize);
		// Set before the thread starts, because the record loop runs only while this flag is true.
		mIsOpened = true;
		
		mThread = new Thread(new recordRunnable());
		mThread.start();
		
		return mIsOpened;
	}

	/**
	 * 关闭
	 */
	public void close() {
		log.d(TAG, "close()");
		// Clearing mIsOpened ends the record loop after its current read. The thread itself then
		// stops and releases the AudioRecord and closes the encoder.
		if (mIsOpened) {
			mIsOpened = false;
			
			if (mThread != null) {
				if(mThread.isAlive()){
					mThread.interrupt();
					mThread=null;
				}
			}	
		}
	}

	/**
	 * 获取音量
	 */
	private int getVolume(byte[] data, int size) {
		int sampleCount = size / 2;
		if (null == data || size <= 0) {
    		return 0;
    	}
		int result = 0;
		float sum = 0;
		short sValue;
		float level;

		for (int i = 0; i < size; i++) {
			byte bValueL = data[i];
			byte bValueH = data[++i];
			sValue = (short) ((bValueL & 0xFF) | (bValueH << 8));
			level = (float) Math.abs(sValue) / sampleCount;
			sum += level;
		}
		result = (int) (sum / size);
		return  result;
	}
	
	/**
	 * 采集处理线程
	 */
	private class recordRunnable implements Runnable {
		@Override
		public void run() {
			byte[] pcmBuffer =  new byte[mAudioBufferSize];
			byte[] data =  new byte[mAudioBufferSize];
			int	readSize;
			int	encodeSize;
			
			log.d(TAG, "start record");
			mAudioRecord.startRecording();
			while (mIsOpened) {
				// Taken before the blocking read, so the timestamp marks when the frame's read
				// began.
				mTimestamp = (int)(System.nanoTime() / 1000000 - mTimestampBase);

				readSize = mAudioRecord.read(pcmBuffer, 0, mFrameSize);
				log.v(TAG, "AudioRecord read len: "+readSize);
				if (readSize > 0) {
					if(getVolume(pcmBuffer, readSize) > MIN_VOLUME )//判断是否为无效包
					{
						encodeSize = mAudioEncoder.encode(pcmBuffer, 0, readSize, data, 0, data.length);
						if (encodeSize > 0) {
							log.v(TAG, "Audio encode len: "+encodeSize);
							RtpPacket	packet = RtpPacket.createCopy(mRtpIdent, (short)0, mTimestamp, data, 0, encodeSize);
							mChannel.send(packet);
						}
					}
				}
			}
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioEncoder.close();
			log.d(TAG, "stop record");
		}
	}
	
}
