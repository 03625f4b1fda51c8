package com.obvilix.robot.video.av;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.obvilix.robot.video.codec.VideoDecoder;
import com.obvilix.robot.video.codec.avc.VideoHardDecoder;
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

/**
 * 视频输出<br>
 *
 */
public class VideoOutput {
	private static final String TAG = "VideoOutput"; // 类名

	private int mEncoderType; // 编码器类型
	private int mVideoWidth; // 视频宽度
	private int mVideoHeight; // 视频高度
	private RtpIdent mRtpIdent; // RTP Ident
	private Channel mChannel; // 网络连接通道
	private Surface mSurface; // 软解码时绘制用的Surface
	private SurfaceTexture mSurfaceTexture; // SurfaceTexture
	private RectF mVideoRect; // 视频位置和大小

	// 视频解码器
	private VideoDecoder mVideoDecoder;
	private byte[] mOutBuffer;
	private Bitmap mBitmap;

	// 是否已经打开
	private boolean mIsOpened = false;
	private boolean mSmoothPlay = false; // 流畅播放
	private Queue<RtpPacket> mPlayQueue; // 播放队列
	private Thread mThread;
	private long mTotalCount = 0;
	private long mBeginTime = 0;
	/**
	 * This starts at 33 ms (integer 1000/30) until the second queued packet replaces it with a
	 * measured average.
	 */
	private int mPlayInterval = 1000 / 30;

	/**
	 * 构造VideoOutput对象
	 */
	public VideoOutput() {
		mRtpIdent = new RtpIdent(96, 0);
	}

	/**
	 * 设置网络连接通道Channel
	 * 
	 * @param channel
	 */
	public void setChannel(Channel channel) {
		mChannel = channel;
	}

	/**
	 * 设置编码器类型
	 * 
	 * @param encoderType
	 */
	public void setEncoderType(int encoderType) {
		mEncoderType = encoderType;
	}

	/**
	 * 设置视频大小
	 * 
	 * @param width
	 * @param height
	 */
	public void setVideoSize(int width, int height) {
		this.mVideoWidth = width;
		this.mVideoHeight = height;
	}

	/**
	 * 设置SurfaceTexture
	 * 
	 * @param surfaceTexture
	 */
	public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
	}

	/**
	 * 设置RtpIdent
	 * 
	 * @param role
	 * @param id
	 * @param ssrc
	 */
	public void setRtpIdent(String role, long id, int ssrc) {
		mRtpIdent.Role = role;
		mRtpIdent.Id = id;
		mRtpIdent.SSRC = ssrc;
	}

	/**
	 * 判断是否已经打开成功
	 * 
	 * @return
	 */
	public boolean isOpened() {
		return mIsOpened;
	}

	/**
	 * 打开
	 * 
	 * @return
	 */
	public boolean open() {
		log.d(TAG, "open()");
		if (!mIsOpened) {
			mVideoDecoder = CodecFactory.createVideoDecoder(mEncoderType);
			mVideoDecoder.setVideoSize(mVideoWidth, mVideoHeight);
			if (mVideoDecoder instanceof VideoHardDecoder) {
				((VideoHardDecoder) mVideoDecoder).setSurface(new Surface(
						mSurfaceTexture));
			} else {
				// Four bytes per pixel to match the ARGB_8888 bitmap below.
				mOutBuffer = new byte[mVideoWidth * mVideoHeight * 4];
				mBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight,
						Bitmap.Config.ARGB_8888);
				mSurface = new Surface(mSurfaceTexture);
			}
			mVideoDecoder.open();
			mPlayQueue = new LinkedList<RtpPacket>();
			// Packets that arrive before mIsOpened is set below are dropped by the callback.
			mChannel.registRtpCallBacker(mRtpIdent, mRecvCallBacker);
			// On a UDP channel the decoder is also registered as the unpacker for this ident.
			if (mChannel instanceof RtpOverUdpChannel) {
				((RtpOverUdpChannel) mChannel).addUnpacker(mRtpIdent,
						mVideoDecoder);
			}
			mIsOpened = true;

			// The queue and thread are used only with a hard decoder. With a soft decoder and
			// smooth play on, the callback decodes nothing.
			if (mSmoothPlay) {
				mThread = new Thread(new PlayRunnable());
				mThread.start();
			}
		}
		return mIsOpened;
	}

	/**
	 * 关闭
	 */
	public void close() {
		log.d(TAG, "close()");
		if (mIsOpened) {
			if (mChannel != null) {
				mChannel.unRegistRtpCallBacker(mRtpIdent);
			}
			// The callback and the play thread decode under this lock, so neither uses the
			// decoder while it closes.
			synchronized (mRecvCallBacker) {
				if (mVideoDecoder != null) {
					mVideoDecoder.close();
					mVideoDecoder = null;
				}
				mIsOpened = false;
			}

			// The interrupt wakes the play thread from wait or sleep. Its loop also stops because
			// mIsOpened is now false.
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}
		}
	}

	/**
	 * 设置视频输出位置和大小
	 * 
	 * @param surfaceView
	 * @param videoWidth
	 * @param videoHeight
	 */
	public void setVideoRect(View surfaceView, int videoWidth, int videoHeight) {
		// This fits the video inside the view keeping its aspect ratio and centres it.
		float videoRatio = (float) videoWidth / videoHeight;
		float sfvRatio = (float) surfaceView.getWidth()
				/ surfaceView.getHeight();

		int width, height, left, top;
		if (videoRatio > sfvRatio) {
			// 视频比控件宽，上下缩进一些
			left = 0;
			width = surfaceView.getWidth();
			height = (int) (surfaceView.getWidth() / videoRatio);
			top = (surfaceView.getHeight() - height) / 2;
		} else {
			// 视频比控件高，左右缩进一些
			top = 0;
			height = surfaceView.getHeight();
			width = (int) (surfaceView.getHeight() * videoRatio);
			left = (surfaceView.getWidth() - width) / 2;
		}
		mVideoRect = new RectF(left, top, left + width, top + height);
	}

	/**
	 * 接收回调接口
	 */
	private RecvCallBacker mRecvCallBacker = new RecvCallBacker() {

		@Override
		public synchronized void onCallBack(IData data) {
			log.v(TAG, "onCallBack()");
			// Ignores data arriving after close() or before open() has finished.
			if (!mIsOpened) {
				return;
			}

			if (mVideoDecoder instanceof VideoHardDecoder) {
				if (mSmoothPlay) {
					synchronized (mPlayQueue) {
						mPlayQueue.add((RtpPacket) data);
						mTotalCount++;
						// The first packet sets the start time. Each later packet sets the
						// interval to the average milliseconds per gap since then.
						if (mTotalCount == 1) {
							mBeginTime = System.nanoTime() / (1000 * 1000);
						} else {
							mPlayInterval = (int) (((System.nanoTime() / (1000 * 1000)) - mBeginTime) / (mTotalCount - 1));
						}
						// Wakes the play thread if it is waiting on an empty queue.
						mPlayQueue.notify();
					}
				} else {
					log.v(TAG, "Video data len: " + data.getLength());
					int decodeLen = mVideoDecoder.decode(data.getData(),
							data.getOffset(), data.getLength(), null, 0, 0);
					log.v(TAG, "Video decode len: " + decodeLen);
				}
			} else {
				if (!mSmoothPlay) {
					log.v(TAG, "Video data len: " + data.getLength());
					int decodeLen = mVideoDecoder.decode(data.getData(),
							data.getOffset(), data.getLength(), mOutBuffer, 0,
							mOutBuffer.length);
					log.v(TAG, "Video decode len: " + decodeLen);
					if (decodeLen > 0) {
						ByteBuffer buffer = ByteBuffer.wrap(mOutBuffer, 0,
								decodeLen);
						mBitmap.copyPixelsFromBuffer(buffer);
						if (mBitmap != null) {
							try {
								// 绘制图形
								synchronized (mSurface) {
									Canvas canvas = mSurface
											.lockCanvas(null);
									canvas.drawBitmap(mBitmap, null, mVideoRect,
											null);
									mSurface.unlockCanvasAndPost(canvas);

								}
							} catch (Exception e) {
								log.e(TAG, "DrawBitmap error: " + e);
							}
						}
					}
				}
			}
		}

	};

	/**
	 * 播放线程Runnable
	 */
	private class PlayRunnable implements Runnable {
		@Override
		public void run() {
			long time, sleep;
			time = System.nanoTime() / (1000 * 1000);
			log.d(TAG, "PlayThread begin...");
			while (mIsOpened) {
				try {
					// Waits only when the queue is empty, checked again while holding the queue
					// lock, so a packet queued just before the wait is not missed.
					if (mPlayQueue.isEmpty()) {
						synchronized (mPlayQueue) {
							if (mPlayQueue.isEmpty()) {
								mPlayQueue.wait();
							}
						}
					}
					RtpPacket packet = null;
					synchronized (mPlayQueue) {
						packet = mPlayQueue.poll();
					}
					if (packet != null) {
						// Each extra queued packet cuts 1 ms off the wait so a backlog drains.
						sleep = mPlayInterval
								- (int) ((System.nanoTime() / (1000 * 1000)) - time)
								- (mPlayQueue.size() - 1);
						if (sleep > 0) {
							Thread.sleep(sleep);

							if (mPlayQueue.size() > 10) {
								log.w(TAG, "Warning: " + mRtpIdent
										+ ", PlayInterval: " + mPlayInterval
										+ ", play sleep: " + sleep
										+ ", play queue size["
										+ mPlayQueue.size() + "]>10");
							}
						}
						log.v(TAG, "Video data len: " + packet.getLength());
						// Taken after sleeping so the next wait is measured from this decode.
						time = System.nanoTime() / (1000 * 1000);
						synchronized (mRecvCallBacker) {
							if (mVideoDecoder != null) {
								int decodeLen = mVideoDecoder.decode(packet.getData(),
										packet.getOffset(), packet.getLength(), null, 0,
										0);
								log.v(TAG, "Video decode len: " + decodeLen);
							}
						}
					} else {
						// Reached when woken while the queue is still empty.
						log.e(TAG, "RtpPacket null");
					}
				} catch (InterruptedException e) {
					break;
				}
			}
			log.d(TAG, "PlayThread end.");
		}
	}
}
