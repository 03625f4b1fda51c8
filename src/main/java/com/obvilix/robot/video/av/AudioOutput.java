/*
 * Plays remote audio that the channel delivers for this object's RTP ident. open creates the
 * decoder and player, registers the receive callback and starts a pacing thread. The callback
 * queues each packet and measures the mean gap between arrivals, and the thread decodes and plays
 * packets spaced by that gap, shortened when packets pile up. The callback's monitor guards
 * decoder and player use against close, and the queue's monitor guards the queue and the thread's
 * wait.
 */
package com.obvilix.robot.video.av;

import com.obvilix.robot.video.codec.AudioDecoder;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.net.Channel;
import com.obvilix.robot.video.net.RecvCallBacker;
import com.obvilix.robot.video.net.RtpIdent;
import com.obvilix.robot.video.net.RtpOverUdpChannel;
import com.obvilix.robot.video.rtp.RtpPacket;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class AudioOutput {
	private static final String TAG = "AudioOutput";
	
	/**
	 * Decoded output longer than this many bytes is not played.
	 */
	private static final int MAX_BUFFER_SIZE = 8192;	// 最大解码缓存
	private int mEncoderType = CodecFactory.ENCODER_TYPE_MEDIACODEC;
	private boolean	mIsMute = false;
	private boolean	mIsOpened = false;
	private Channel mChannel;
	private AudioDecoder mAudioDecoder;
	private AudioPlayer mAudioPlayer;
	private byte[] mDecodeBuffer;
	private ByteBuffer mDecodeByteBuffer;
	private Queue<RtpPacket> mPlayQueue;
	private Thread mThread;	// 平滑处理线程
	private RtpIdent mRtpIdent;
	/**
	 * Private and not changed here, so open always starts the play thread and the callback always
	 * queues.
	 */
	private boolean mSmoothPlay = true;		// 音频是否需要以队列方式播放
	private long mTotalCount = 0;
	private long mBeginTime = 0;
	/**
	 * Average milliseconds between received packets, 20 until a second packet arrives.
	 */
	private int mPlayInterval = 20;
	
	public AudioOutput(Channel channel, int encoderType) {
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
     * Call before open: open registers this ident with the channel, and close unregisters with the
     * same object.
     */
    public void setRtpIdent(String role, long id, int ssrc) {
        mRtpIdent.Role = role;
        mRtpIdent.Id = id;
        mRtpIdent.SSRC = ssrc;
    }
    
	public boolean isOpened() {
		return mIsOpened;
	}
    
	/**
	 * 初始化配置
	 */
	public boolean open() {
		log.d(TAG, "open()");
        if (mIsOpened) {
            return mIsOpened;
        }
        
        mDecodeBuffer = new byte[MAX_BUFFER_SIZE];
        mAudioDecoder = CodecFactory.createAudioDecoder(mEncoderType);
        mAudioDecoder.open();
        
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.open();
        
        mPlayQueue = new LinkedList<RtpPacket>();
        // For an RTP-over-UDP channel, the decoder is also given to the channel as the unpacker
        // for this ident.
        mChannel.registRtpCallBacker(mRtpIdent, mRecvCallBacker);
        if (mChannel instanceof RtpOverUdpChannel) {
    		((RtpOverUdpChannel)mChannel).addUnpacker(mRtpIdent, mAudioDecoder);
    	}
        mIsOpened = true;
        
        if (mSmoothPlay) {
        	mThread = new Thread(new PlayRunnable());
        	mThread.start();
        }
        return mIsOpened;
	}

	/**
	 * 关闭
	 */
	public void close() {
		log.d(TAG, "close()");
        if (mIsOpened) {
        	mChannel.unRegistRtpCallBacker(mRtpIdent);
        	// The callback and the play thread decode and play under this lock, so neither uses
        	// the player or decoder while they close.
        	synchronized (mRecvCallBacker) {
                if (mAudioPlayer != null) {
                    mAudioPlayer.close();
                    mAudioPlayer = null;
                }
                if (mAudioDecoder != null) {
                	mAudioDecoder.close();
                	mAudioDecoder = null;
                }
                mIsOpened = false;
        	}
            
            // The interrupt wakes the thread from its wait or sleep, and it leaves its loop;
            // packets still queued are not played.
            if (mThread != null) {
            	mThread.interrupt();
            	mThread = null;
            }
        }
    }
	
	/**
	 * 对aac数据增加 ADTS 头
	 * @param packet
	 * @param packetLen
	 */
	public void addADTS(byte[] packet, int packetLen) {
	    // Fills packet[0..6] with an ADTS header for AAC LC, 44.1 kHz, mono. packetLen must fit in
	    // 13 bits.
	    int profile = 2; //AAC LC
	    int freqIdx = 4; //44.1KHz
	    int chanCfg = 1; //单声道
	    packet[0] = (byte) 0xFF;
	    packet[1] = (byte) 0xF9;
	    packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
	    // packetLen is split across bytes 3 to 5. For 300, byte 3 adds 0 (300 >> 11), byte 4 gets
	    // 37 and byte 5 gets 159.
	    packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
	    packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
	    packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
	    packet[6] = (byte) 0xFC;
	}
    
    /**
     * 静音模式
     * @return boolean
     */
    public boolean isMute() {
		return mIsMute;
	}
    public void setMute(boolean b) {
		mIsMute = b;
	}
    
	/**
	 * 音频回调
	 */
	private RecvCallBacker mRecvCallBacker = new RecvCallBacker() {
		@Override
		public synchronized void onCallBack(IData data) {
			log.v(TAG, "onCallBack()");
			if (mIsMute) {
                return;
            }
			
			if (mSmoothPlay) {
				RtpPacket packet = (RtpPacket)data;
				synchronized (mPlayQueue) {
					mPlayQueue.add(packet);
					mTotalCount += 1;
					// For example, a first packet at 1000 ms and a fifth at 1080 ms give (1080 -
					// 1000) / 4 = 20 ms.
					if (mTotalCount == 1) {
						mBeginTime = System.nanoTime() / 1000000;
					} else {
						// Elapsed ms since the first packet divided by the gaps since then.
						mPlayInterval = (int)((System.nanoTime() / 1000000 - mBeginTime) / (mTotalCount - 1));
					}
					mPlayQueue.notify();	// 通知线程播放
				}
			} else {
				if (mAudioDecoder != null) {
					log.v(TAG, "Audio decode before len: "+data.getLength());
		            int len = mAudioDecoder.decode(data.getData(), 
		            							   data.getOffset(), 
		            							   data.getLength(), 
		            							   mDecodeBuffer, 
		            							   0, 
		            							   mDecodeBuffer.length);
		            log.v(TAG, "Audio decode len: "+len);
		            // Negative results and lengths past the buffer are skipped, so nothing is
		            // played for that packet.
		            if (len > 0 && len <= mDecodeBuffer.length) {
		            	mDecodeByteBuffer = ByteBuffer.wrap(mDecodeBuffer, 0, len);
		            	mAudioPlayer.play(mDecodeByteBuffer, len);
		            }
	            }
			}
		}
	};
	
	
	/**
	 * 音频解码播放线程
	 */
	private class PlayRunnable implements Runnable {
		@Override
		public void run() {
			long lastPlayTime = System.nanoTime() / 1000000;
			log.d(TAG, "PlayThread begin...");
			RtpPacket rtpPacket = null;
			int playDelay = 0;
			while (mIsOpened) {
				// The emptiness check is repeated under the lock, so a packet queued just before
				// the wait is not missed. A poll that still returns null is logged and the loop
				// continues.
				if(mPlayQueue.isEmpty()) {
					try {
						synchronized (mPlayQueue) {
							if (mPlayQueue.isEmpty()) {
								mPlayQueue.wait();	// 等待数据
							}
						}
					} catch (InterruptedException e) {
						break;
					}
				}
				
				synchronized (mPlayQueue) {
					rtpPacket = mPlayQueue.poll();
				}
				if(rtpPacket != null) {
					// Each extra queued packet shortens the wait by 1 ms so a backlog drains
					// faster.
					playDelay = mPlayInterval - (int)(System.nanoTime() / 1000000 - lastPlayTime) - (mPlayQueue.size() - 1);
					// With a 20 ms interval, 5 ms since the last play and 3 packets left after the
					// poll, the delay is 20 - 5 - 2 = 13 ms. A delay of zero or less plays at
					// once.
					if (playDelay > 0) {
						try {
							Thread.sleep(playDelay);
						} catch (InterruptedException e) {
							break;
						}
					}

					log.v(TAG, "Video data len: "+rtpPacket.getLength());
					// Recorded before decoding, so the next delay is measured from the start of
					// this packet's play.
					lastPlayTime = System.nanoTime() / 1000000;
					synchronized (mRecvCallBacker) {
						// The decoder is null once close has run. This check, under the same
						// monitor, keeps the thread from using a closed decoder or player.
						if (mAudioDecoder != null) {
							log.v(TAG, "Audio decode before len: "+rtpPacket.getLength());
				            int len = mAudioDecoder.decode(rtpPacket.getData(), 
				            							   rtpPacket.getOffset(), 
				            							   rtpPacket.getLength(), 
				            							   mDecodeBuffer, 
				            							   0, 
				            							   mDecodeBuffer.length);
				            log.v(TAG, "Audio decode len: "+len);
				            if (len > 0 && len <= mDecodeBuffer.length) {
				            	mDecodeByteBuffer = ByteBuffer.wrap(mDecodeBuffer, 0, len);
				            	mAudioPlayer.play(mDecodeByteBuffer, len);
				            }
			            }
					}
				} else {
					log.e(TAG, "RtpPacket null");
				}
			}
			log.d(TAG, "PlayThread end.");
		}
	}
	
}
