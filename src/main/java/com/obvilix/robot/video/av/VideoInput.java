/*
 * The camera, encoder and RTP registration exist only between open and close. Size, frame rate,
 * bit rate and surface are read only by open, so they must be set first. Rotation also reaches an
 * open camera, and SSRC is written into the shared RtpIdent. After open, the camera calls
 * onPreviewFrame, which stamps each frame, encodes it into one reused buffer and sends it.
 */
package com.obvilix.robot.video.av;

import android.graphics.SurfaceTexture;

import com.obvilix.robot.video.codec.VideoEncoder;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.net.Channel;
import com.obvilix.robot.video.net.RtpIdent;
import com.obvilix.robot.video.net.RtpOverUdpChannel;
import com.obvilix.robot.video.rtp.RtpPacket;

/**
 * Takes the camera's preview frames, encodes each one and sends it as an RTP frame on the
 * channel, the way AudioInput does for sound.
 */
public class VideoInput implements PreviewFrameCallBacker {
	private static final String TAG = "VideoInput";

	private int mEncoderType = CodecFactory.ENCODER_TYPE_MEDIACODEC;
	private int mVideoWidth = 640;
	private int mVideoHeight = 480;
	private int mFrameRate = 15;
	private int mBitRate = 500 * 1000;
	private int mCameraDisplayRotation = 0;
	private boolean mIsOpened = false;
	private Channel mChannel;
	private SurfaceTexture mSurfaceTexture;
	private CameraDevice mCameraDevice;
	private VideoEncoder mVideoEncoder;
	private byte[] mEncodeBuffer;
	private long mTimestampBase = 0;
	private RtpIdent mRtpIdent;

	public VideoInput(Channel channel, int encoderType) {
		mChannel = channel;
		mEncoderType = encoderType;
		mRtpIdent = new RtpIdent(96, 0);
	}

	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
	}

	public void setFrameRate(int frameRate) {
		mFrameRate = frameRate;
	}

	public void setBitRate(int bitRate) {
		mBitRate = bitRate;
	}

	public void setSSRC(int ssrc) {
		mRtpIdent.SSRC = ssrc;
	}

	/**
	 * The base is in milliseconds on the System.nanoTime clock, since onPreviewFrame subtracts it
	 * from nanoTime/1000000; a wall-clock base would give meaningless stamps.
	 */
	public void setTimestampBase(long base) {
		mTimestampBase = base;
	}

	public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
	}

	/**
	 * rotation: Display.getRotation(); applied to the open camera at once, else at open().
	 */
	public void setCameraDisplayRotation(int rotation) {
		mCameraDisplayRotation = rotation;
		if (mCameraDevice != null && mCameraDevice.getCamera() != null) {
			mCameraDevice.setCameraDisplayRotation(rotation);
		}
	}

	public boolean isOpened() {
		return mIsOpened;
	}

	public boolean open() {
		log.d(TAG, "open()");
		// Opening twice does nothing and returns true.
		if (mIsOpened) {
			return mIsOpened;
		}

		mCameraDevice = new CameraDevice();
		mCameraDevice.setVideoSize(mVideoWidth, mVideoHeight);
		mCameraDevice.setFrameRate(mFrameRate);
		mCameraDevice.setSurfaceTexture(mSurfaceTexture);
		mCameraDevice.open();
		// CameraDevice reports failure only as a null getCamera, so this is checked before
		// rotation and the encoder depend on the camera.
		if (mCameraDevice.getCamera() == null) {
			log.e(TAG, "Camera open failed");
			mCameraDevice = null;
			return false;
		}
		mCameraDevice.setCameraDisplayRotation(mCameraDisplayRotation);

		// The encoder takes the preview size the camera really gives.
		mVideoEncoder = CodecFactory.createVideoEncoder(mEncoderType);
		mVideoEncoder.setVideoSize(mCameraDevice.getVideoWidth(), mCameraDevice.getVideoHeight());
		mVideoEncoder.setFramerate(mFrameRate);
		mVideoEncoder.setBitrate(mBitRate);
		// On encoder failure the camera is closed again, so nothing stays open while mIsOpened is
		// false.
		if (!mVideoEncoder.open()) {
			log.e(TAG, "Video encoder open failed");
			mCameraDevice.close();
			mCameraDevice = null;
			return false;
		}
		// Room for one 4:2:0 frame of width*height*3/2 bytes, so 640x480 gives 460800; the encoder
		// gets this as its output capacity.
		mEncodeBuffer = new byte[mCameraDevice.getVideoWidth() * mCameraDevice.getVideoHeight() * 3 / 2];

		if (mChannel instanceof RtpOverUdpChannel) {
			((RtpOverUdpChannel) mChannel).addRtpPacker(mRtpIdent);
		}
		// Set before the callback is attached, because onPreviewFrame drops every frame while this
		// flag is false.
		mIsOpened = true;
		mCameraDevice.setPreviewFrameCallBacker(this);
		mCameraDevice.startPreview();
		return mIsOpened;
	}

	public void close() {
		log.d(TAG, "close()");
		if (mIsOpened) {
			// Cleared first, so frames still delivered during teardown are dropped by
			// onPreviewFrame instead of reaching a closed encoder.
			mIsOpened = false;
			mCameraDevice.setPreviewFrameCallBacker(null);
			mCameraDevice.close();
			mCameraDevice = null;
			mVideoEncoder.close();
			mVideoEncoder = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data) {
		if (!mIsOpened) {
			return;
		}
		// Milliseconds since the base, as AudioInput stamps its frames.
		int timestamp = (int) (System.nanoTime() / 1000000 - mTimestampBase);
		// The stamp above wraps as an int about 24.8 days after the base; for example, base 1000
		// and nanoTime 5,000,000,000 give 4000.
		int encodeSize = mVideoEncoder.encode(data, 0, data.length, mEncodeBuffer, 0, mEncodeBuffer.length);
		log.v(TAG, "Video encode len: " + encodeSize);
		// A result of 0 (nothing ready) or -1 (error) sends nothing.
		if (encodeSize > 0) {
			RtpPacket packet = RtpPacket.createCopy(mRtpIdent, (short) 0, timestamp, mEncodeBuffer, 0, encodeSize);
			mChannel.send(packet);
		}
	}
}
