/*
 * Wraps an Android MediaCodec AVC encoder that turns raw camera frames into encoded data copied
 * into a caller's array. Size, frame rate and bitrate must be set before open. open picks a color
 * format that both the encoder and YUVConverter's table support, gets the matching converter and
 * sizes a conversion buffer, then configures and starts the codec. Each encode call converts one
 * frame, queues it with a timestamp taken from a running frame counter, and drains all output that
 * becomes ready within the timeout. close stops and releases the codec.
 */
package com.obvilix.robot.video.codec.avc;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.obvilix.robot.video.codec.VideoEncoder;
import com.obvilix.robot.video.comm.log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoHardEncoder implements VideoEncoder {

	private static final String TAG = "VideoHardEncoder";
	
	private MediaCodec mMediaCodec;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mFrameRate;
	private int mBitrate;
	/**
	 * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat measures in seconds between key frames.
	 */
	private int mIFrameInterval = 5;
	private IYUVConverter mYuvConverter;
	private Integer mPreviewFormat = ImageFormat.NV21;// UI相机实现的格式
	private Integer mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;// 编码器支持的格式
	/**
	 * Frame counter for timestamps. It advances only after a frame is queued, so a dropped frame
	 * leaves no gap in the timestamps.
	 */
	private long generateIndex = 0;
	/**
	 * 12000 microseconds (12 ms) bounds every input and output dequeue wait in encode.
	 */
	private int mTimeoutUS = 12000;
	
	/**
	 * Reused for every frame and sized once in open, so a size change after open needs another
	 * open.
	 */
	private byte[] mConvertBuff;
	/**
	 * Points at whichever array encode hands to the codec in the current call: src itself or
	 * mConvertBuff.
	 */
	private byte[] mDstBuff;
	
	@Override
	public boolean open() {
		// Holds a YUV 4:2:0 frame: the luma plane plus half as many bytes of chroma.
		mConvertBuff = new byte[mVideoWidth * mVideoHeight * 3 / 2];
		// Example: 640x480 gives a 460800-byte buffer. The format chosen here replaces any value
		// set earlier through setColorFormat.
		mColorFormat = getAvailableColorFormat();
		// The Integer unboxes for this comparison, and -1 is getAvailableColorFormat's value for
		// no match.
		if (mColorFormat == -1) {
			Exception e = new Exception("Not found support color format in support convert color formats.");
			e.printStackTrace();
			return false;
		}
		// This returns null when no table row pairs mPreviewFormat with the chosen format. encode
		// then hands src to the codec unconverted.
		mYuvConverter = YUVConverter.getYUVConverter(mPreviewFormat,mColorFormat);
		log.d(TAG, ("previewFormat:" + mPreviewFormat + ", " + MediaCodecUtils.getPreviewFormatString(mPreviewFormat))
				+ "; colorFormat:" + mColorFormat + ", " + MediaCodecUtils.getColorFormatString(mColorFormat));
		try {
			mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} catch (IOException e) {
			log.e(TAG, "MediaCodec.createEncoderByType(\"video/avc\") error: "
					+ e);
			return false;
		}
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(
				MediaFormat.MIMETYPE_VIDEO_AVC, mVideoWidth, mVideoHeight);
		// Bitrate and frame rate are 0 unless they were set before open.
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
				mIFrameInterval);
		// With no surface, frames go in from byte arrays and encoded output is read back rather
		// than rendered.
		mMediaCodec.configure(mediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		log.d(TAG, "VideoHardEncoder, w: " + mVideoWidth 
						+ ", h: " + mVideoHeight
						+ ", f: " + mFrameRate
						+ ", b: " + mBitrate
						+ ", i: " + mIFrameInterval);
		return true;
	}
	
	@Override
	public void close() {
		log.d(TAG, "close");
		if (mMediaCodec != null) {
			try {
				mMediaCodec.stop();
				mMediaCodec.release();
				mMediaCodec = null;
			} catch (Exception e) {
				log.e(TAG,"MediaCodec release exception: " + e);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public void setVideoSize(int w, int h) {
		mVideoWidth = w;
		mVideoHeight = h;
	}

	@Override
	public int getFramerate() {
		return mFrameRate;
	}

	@Override
	public void setFramerate(int f) {
		mFrameRate = f;
	}

	@Override
	public int getBitrate() {
		return mBitrate;
	}

	@Override
	public void setBitrate(int b) {
		mBitrate = b;
	}
	
	public Integer getPreviewFormat() {
		return mPreviewFormat;
	}

	public void setPreviewFormat(Integer previewFormat) {
		mPreviewFormat = previewFormat;
	}

	public Integer getColorFormat() {
		return mColorFormat;
	}

	public void setColorFormat(Integer colorFormat) {
		this.mColorFormat = colorFormat;
	}
	
	/**
	 * Timestamps are in microseconds, starting at 132. mFrameRate must not be 0.
	 */
	private long computePresentationTime(long frameIndex) {
		// Example: at 30 fps, frame 3 gets 132 + 3000000 / 30 = 100132 microseconds. frameIndex is
		// a long, so the product does not overflow int.
		return 132 + frameIndex * 1000000 / mFrameRate;
	}
	
	@Override
	public int encode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity){
		if (mYuvConverter != null) {
			// isSameFormat returns false for every pair, so whenever a converter exists the frame
			// is converted.
			if(YUVConverter.isSameFormat(mPreviewFormat, mColorFormat)){
				mDstBuff = src;
			}else{
				mYuvConverter.Convert(src, mConvertBuff,mVideoWidth, mVideoHeight);
				// The converted frame starts at index 0 of mConvertBuff. srcLen is still the
				// length queued, so it must not exceed that buffer.
				srcOffset = 0;
				mDstBuff = mConvertBuff;
			}
		}else{
			mDstBuff = src;
		}
		ByteBuffer[] inputBuffers = null;
		try {
			inputBuffers = mMediaCodec.getInputBuffers();
			if(inputBuffers == null){
				log.e(TAG,"MediaCodec getInputBuffers error, inputBuffers null");
				return -1;
			}
		} catch (Exception e) {
			log.e(TAG,"MediaCodec getInputBuffers exception: " + e);
			return -1;
		}
		ByteBuffer[] outputBuffers = null;
		try {
			outputBuffers = mMediaCodec.getOutputBuffers();
			if(outputBuffers == null){
				log.e(TAG,"MediaCodec getOutputBuffers error, outputBuffers null");
				return -1;
			}
		} catch (Exception e) {
			log.e(TAG,"MediaCodec getOutputBuffers exception: " + e);
			return -1;
		}
		int inputBufferIndex = -1;
		try {
			// This waits at most mTimeoutUS. If no buffer frees up in time, the frame is dropped
			// with -1 and the counter stays put.
			inputBufferIndex = mMediaCodec.dequeueInputBuffer(mTimeoutUS);
		} catch (Exception e) {
			log.e(TAG,"MediaCodec dequeueInputBuffer exception: " + e);
			return -1;
		}
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			// The bytes from srcOffset to srcOffset + srcLen must fit both mDstBuff and the
			// codec's input buffer, otherwise put throws here.
			inputBuffer.put(mDstBuff, srcOffset, srcLen);// add to buffer
			try {
				// enqueue the raw frame data
				mMediaCodec.queueInputBuffer(inputBufferIndex, 0, srcLen,
						computePresentationTime(generateIndex), 0);
				generateIndex += 1;
			} catch (Exception e) {
				log.e(TAG,"MediaCodec queueInputBuffer exception: " + e);
				return -1;
			}
		} else {
			log.e(TAG, "MediaCodec dequeueInputBuffer error, inputBufferIndex: "
					+ inputBufferIndex);
			return -1;
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = -1;
		try {
			// A timeout here is not an error. The index is negative, the loop is skipped, and 0 is
			// returned, leaving this frame's output for a later call.
			outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, mTimeoutUS);
		} catch (Exception e) {
			log.e(TAG,"MediaCodec dequeueOutputBuffer exception: " + e);
			return -1;
		}
		int dstLen = 0;
		// Ready buffers are copied into dst back to back without checking dstCapacity, so dst must
		// hold everything drained in one call. Info codes such as a format change are negative and
		// also end the loop.
		while(outputBufferIndex >= 0){
			outputBuffers[outputBufferIndex].get(dst, dstOffset, bufferInfo.size);
			dstOffset += bufferInfo.size;
			dstLen += bufferInfo.size;
			
			try {
				// render is false because the encoder has no surface to draw to.
				mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			} catch (Exception e) {
				log.e(TAG,"MediaCodec releaseOutputBuffer exception: " + e);
			}
			try {
				outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, mTimeoutUS > 0 ? mTimeoutUS : 0);
			} catch (Exception e) {
				log.e(TAG,"MediaCodec dequeueOutputBuffer exception: " + e);
				outputBufferIndex = -1;
			}
		}
		// The result is the sum of the sizes of all buffers copied in this call.
		return dstLen;
	}
	
	private Integer getAvailableColorFormat(){
		
		// Priority follows YUVConverter's table order, not the encoder's list order. Example: if
		// the encoder lists SemiPlanar before Planar, Planar still wins because it comes first in
		// the table.
		List<Integer> convertColorFormats = YUVConverter.getSupportConvertColorFormats();
		List<Integer> supportColorFormats = getSupportColorFormats();
		for (Integer convertColorFormat : convertColorFormats) {
			for (Integer colorFormat : supportColorFormats) {
				if(convertColorFormat.equals(colorFormat)){
					return convertColorFormat;
				}
			}
		}
		log.e(TAG, "Not found support color format in YUVConverter.");
		return -1;
	}
	
	/**
	 * This is the same scan as the decoder's, but it keeps only encoders. It returns the AVC color
	 * formats of the first encoder that lists video/avc, and an empty list if there is none.
	 */
	public static List<Integer> getSupportColorFormats(){
		List<Integer> supportColorFormats = new ArrayList<Integer>();
		MediaCodecInfo mci = null;
		int numCodecs = MediaCodecList.getCodecCount();
		boolean isFound = false;
		for (int i = 0; i < numCodecs; i++) {
			mci = MediaCodecList.getCodecInfoAt(i);
			if (!mci.isEncoder()) {
				continue;
			}
			String[] types = mci.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
					log.d(TAG, "Found: " + mci.getName() + ", support:" + types[j]);
					isFound = true;
					break;
				}
			}
			if(isFound){
				break;
			}
		}
		// no AVC encoder found
		if(!isFound){
			// Without this reset, mci would still point at the last codec scanned and its
			// capabilities would be returned.
			mci = null;
		}
		if(null != mci){
			MediaCodecInfo.CodecCapabilities cc = mci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
			for(int j=0;j<cc.colorFormats.length;j++){
				int colorFormat = cc.colorFormats[j];
				log.d(TAG, "SupportColorFormat: " + colorFormat+", " + MediaCodecUtils.getColorFormatString(colorFormat));
				supportColorFormats.add(cc.colorFormats[j]);
			}
		}else{
			log.d(TAG, "Not found encoder.");
		}
		return supportColorFormats;
	}

	public static void printSupportColorFormats() {
		log.d(TAG, "Encoder Support ColorFormats:");
		List<Integer> list = VideoHardEncoder.getSupportColorFormats();
		for (Integer integer : list) {
			log.d(TAG, "format:" + integer + ", " + MediaCodecUtils.getColorFormatString(integer));
		}
	}

}
