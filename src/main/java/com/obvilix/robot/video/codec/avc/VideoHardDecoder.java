/*
 * Wraps an Android MediaCodec AVC decoder that renders decoded frames to a Surface. Callers set
 * the surface and the video size, then call open, which creates, configures and starts the codec.
 * Each decode call feeds one chunk of encoded data and drains whatever output is ready at that
 * moment, and close stops and releases the codec. reset only raises a flag, so the flush itself
 * runs at the start of the next decode call. The static helpers read the color formats of the
 * first AVC decoder in the platform codec list.
 */
package com.obvilix.robot.video.codec.avc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.obvilix.robot.video.codec.VideoDecoder;
import com.obvilix.robot.video.comm.log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoHardDecoder implements VideoDecoder{

	private static final String TAG = "VideoHardDecoder";

	private MediaCodec mMediaCodec;
	/**
	 * Read only in open, so it must be set before open to take effect.
	 */
	private Surface mSurface;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mNeedFlush = false;
	/**
	 * At 0, queued input carries presentation time 0 and output dequeues return at once instead of
	 * waiting.
	 */
	private int mTimeoutUS = 0;
	
	public void setSurface(Surface surface){
		mSurface = surface;
	}
	
	@Override
	public boolean open(){
		log.d(TAG,"open()");
		try {
			mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} catch (IOException e) {
			log.e(TAG,"MediaCodec.createDecoderByType(\"video/avc\") error: " + e);
			return false;
		}
		// Width and height stay 0 unless setVideoSize was called before open.
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mVideoWidth, mVideoHeight);
		mMediaCodec.configure(mediaFormat, mSurface, null, 0);
		mMediaCodec.start();
		return true;
	}
	
	@Override
	public void close() {
		log.d(TAG,"close()");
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
	public void reset() {
		// The flush is deferred to the next decode call, where it discards queued input and
		// pending output before the new chunk goes in.
		mNeedFlush = true;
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
	public int decode(byte[] src, int srcOffset, int srcLen, byte[] dst, int dstOffset, int dstCapacity){
		if(mMediaCodec != null && mNeedFlush){
			try {
				mMediaCodec.flush();
			} catch (Exception e) {
				log.e(TAG,"MediaCodec flush exception: " + e);
			}
			mNeedFlush = false;
		}
		ByteBuffer[] inputBuffers = null;
		try {
			// When mMediaCodec is null this call throws, the catch logs it, and decode returns -1.
			inputBuffers = mMediaCodec.getInputBuffers();
		} catch (Exception e) {
			log.e(TAG,"MediaCodec getInputBuffers exception: " + e);
			return -1;
		}
		ByteBuffer[] outputBuffers = null;
		try {
			outputBuffers = mMediaCodec.getOutputBuffers();
		} catch (Exception e) {
			log.e(TAG,"MediaCodec getOutputBuffers exception: " + e);
			return -1;
		}
		int inputBufferIndex = -1;
		try {
			// A negative timeout waits until an input buffer is free, so this can block the
			// caller. If it throws, the index stays -1 and the else branch returns -1.
			inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
		} catch (Exception e) {
			log.e(TAG,"MediaCodec dequeueInputBuffer exception: " + e);
		}
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			// A chunk larger than the input buffer's capacity makes put throw, and nothing here
			// catches that.
			inputBuffer.put(src, srcOffset, srcLen);// add to buffer
			try {
				// enqueue the encoded data
				mMediaCodec.queueInputBuffer(inputBufferIndex, 0, srcLen, mTimeoutUS > 0 ? mTimeoutUS : 0, 0);
			} catch (Exception e) {
				log.e(TAG,"MediaCodec queueInputBuffer exception: " + e);
			}
		} else {
			log.e(TAG, "MediaCodec dequeueInputBuffer error, inputBufferIndex: "
					+ inputBufferIndex);
			return -1;
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = -1;
		try {
			// This polls without waiting. If it throws, the index stays -1 and decode returns 0.
			outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo,
					mTimeoutUS > 0 ? mTimeoutUS : 0);
		} catch (Exception e) {
			log.e(TAG,"MediaCodec dequeueOutputBuffer exception:" + e);
		}
		int dstLen = 0;
		// Each pass copies one ready frame into dst when dst is given, renders it to the surface
		// by releasing it with render set to true, then polls again until no output is left.
		if (outputBufferIndex >= 0) {
			do {
				if(null != dst){
					
					// dstCapacity counts from index 0 of dst, not from the starting offset.
					if(dstCapacity - dstOffset >= bufferInfo.size){
						outputBuffers[outputBufferIndex].get(dst, dstOffset,
								bufferInfo.size);
						dstOffset += bufferInfo.size;
					}else{
						try {
							mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
						} catch (Exception e) {
							log.e(TAG,"MediaCodec releaseOutputBuffer exception: " + e);
						}
						break;
					}

				}
				// Bytes are counted even when dst is null, so the return value is the total
				// decoded size either way.
				dstLen += bufferInfo.size;
				try {
					mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
				} catch (Exception e) {
					log.e(TAG,"MediaCodec releaseOutputBuffer exception: " + e);
				}
				try {
					outputBufferIndex = mMediaCodec.dequeueOutputBuffer(
							bufferInfo, mTimeoutUS > 0 ? mTimeoutUS : 0);
				} catch (Exception e) {
					log.e(TAG,"MediaCodec dequeueOutputBuffer exception: " + e);
					outputBufferIndex = -1;
				}
			} while (outputBufferIndex >= 0);
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {// -3
			// A buffer-set change or a format change makes this call return 0. Output behind it is
			// left for a later decode call to dequeue.
			log.d(TAG,"INFO_OUTPUT_BUFFERS_CHANGED");
			outputBuffers = mMediaCodec.getOutputBuffers();
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {// -2
			// Subsequent data will conform to new format.
			log.d(TAG,"INFO_OUTPUT_FORMAT_CHANGED");
			MediaFormat format = mMediaCodec.getOutputFormat();
			log.d(TAG,"get video size:" + format.getInteger(MediaFormat.KEY_WIDTH) + ", " + format.getInteger(MediaFormat.KEY_HEIGHT));
		}
		// -1 comes only from the buffer-array and input steps above. Otherwise the result is a
		// byte count, which is 0 when nothing was ready.
		return dstLen;

	}
	
	/**
	 * Unlike reset, this flushes at once on the caller's thread. It does nothing while no codec is
	 * open.
	 */
	public void codecFlush(){
		if (mMediaCodec != null) {
			mMediaCodec.flush();
		}
	}
	
	/**
	 * Only the first decoder that lists video/avc is examined, and its AVC color formats are
	 * returned. The list is empty when no such decoder exists.
	 */
	public static List<Integer> getSupportColorFormats(){
		List<Integer> supportColorFormats = new ArrayList<Integer>();
		MediaCodecInfo mci = null;
		int numCodecs = MediaCodecList.getCodecCount();
		boolean isFound = false;
		for (int i = 0; i < numCodecs; i++) {
			mci = MediaCodecList.getCodecInfoAt(i);
			if (mci.isEncoder()) {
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
		// no AVC decoder found
		if(!isFound){
			// After a loop with no match, mci still holds the last codec inspected, so it is
			// cleared here to avoid reading that codec's capabilities.
			mci = null;
		}
		if(null != mci){
			MediaCodecInfo.CodecCapabilities cc = mci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
			for(int j=0;j<cc.colorFormats.length;j++){
				supportColorFormats.add(cc.colorFormats[j]);
			}
		}else{
			log.d(TAG, "Not found encoder.");
		}
		return supportColorFormats;
	}

	public static void printSupportColorFormats() {
		log.d(TAG, "ecoder support formats:");
		List<Integer> list = VideoHardDecoder.getSupportColorFormats();
		for (Integer integer : list) {
			log.d(TAG, "format:" + integer + ", " + MediaCodecUtils.getColorFormatString(integer));
		}
	}
	
}
