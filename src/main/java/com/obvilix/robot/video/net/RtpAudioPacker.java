/*
 * Wraps each outgoing audio frame in one RTP packet, with the next sequence number and the frame's
 * own timestamp, and queues it on the send thread. The first frame that fits is kept as a header
 * copy. After every mHeadInterval calls to pack, that copy is queued again under a new sequence
 * number and the last timestamp. setSendThread, setPayloadType and setSSRC must be called before
 * pack, because every packet reads those fields.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.rtp.RtpAudioPacket;
import com.obvilix.robot.video.rtp.RtpPacket;

public class RtpAudioPacker implements IRtpPacker {
	private static final String TAG = "RtpAudioPacker";
	private static final int RTP_VERSION = 2;
	private static final int MAX_RTP_PACKET_LENGTH = 1024;
	private static final int PAYLOAD_MAXLEN = 1012;
	
	private short mSequNo;
	private int mTimestamp;
	private int mPayloadType;
	private int mSSRC;
	
	private RtpAudioPacket mRtpPacket;
	
	private ISendThread mSendThread;
	private byte[] mHeadBuffer;
	private int mTotalSend;
	private int mHeadInterval = 20;

	@Override
	public void setSendThread(ISendThread sendThread) {
		mSendThread = sendThread;
	}

	@Override
	public void setPayloadType(int payloadType) {
		mPayloadType = payloadType;
	}

	@Override
	public void setSSRC(int SSRC) {
		mSSRC = SSRC;
	}
	
	/**
	 * Returns the current number, then advances it; past Short.MAX_VALUE the counter goes negative
	 * and is reset, so 32767 is followed by 0.
	 */
	private short getSequNo() {
		short sequNo = mSequNo++;
		if (mSequNo < 0 || mSequNo > Short.MAX_VALUE)
			mSequNo = 0;
		return sequNo;
	}
	
	private RtpAudioPacket createRtpAudioPacket(short seqNo, int timestamp, int length) {
		RtpAudioPacket packet = new RtpAudioPacket(RtpPacket.HEADER_LENGTH + length);
		packet.version = RTP_VERSION;
		packet.padding = 0;
		packet.extension = 0;
		packet.csrc_len = 0;
		packet.marker = 1;
		packet.payload = (byte)mPayloadType;
		packet.seq_no = seqNo;
		packet.timestamp = timestamp;
		packet.ssrc = mSSRC;
		return packet;
	}

	@Override
	public int pack(RtpPacket dataPacket) {
		if (dataPacket.getLength() <= PAYLOAD_MAXLEN) {
			mTimestamp = dataPacket.getTimestamp();
			mRtpPacket = createRtpAudioPacket(getSequNo(), mTimestamp, dataPacket.getLength());
			mRtpPacket.encode(dataPacket.getData(), dataPacket.getOffset(), dataPacket.getLength());
			mSendThread.add(mRtpPacket);
			log.v(TAG, mRtpPacket.toString());
			// Only the first accepted frame is saved, and it is never replaced.
			if (mHeadBuffer == null) {
				log.d(TAG, "save aac header");
				mHeadBuffer = new byte[dataPacket.getLength()];
				System.arraycopy(dataPacket.getData(), dataPacket.getOffset(), mHeadBuffer, 0, dataPacket.getLength());
			}
		} else {
			log.e(TAG, "Audio data tool long!");
		}
		
		// Counts rejected frames too; with an interval of 20, the 20th call queues the header and
		// restarts the count.
		mTotalSend++;
		if (mTotalSend >= mHeadInterval) {
			sendAACHead();
			mTotalSend = 0;
		}
		// Returns the input length even when the frame was rejected.
		return dataPacket.getLength();
	}
	
	//send a aac config head for prevent losing aac config head
	private void sendAACHead() {
		// Does nothing until a header copy has been saved.
		if (mHeadBuffer != null) {
			mRtpPacket = createRtpAudioPacket(getSequNo(), mTimestamp, mHeadBuffer.length);
			mRtpPacket.encode(mHeadBuffer, 0, mHeadBuffer.length);
			mSendThread.add(mRtpPacket);
			log.v(TAG, mRtpPacket.toString());
		}
	}
}
