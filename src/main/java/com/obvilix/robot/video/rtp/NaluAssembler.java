package com.obvilix.robot.video.rtp;

/**
 * Turns received H.264 RTP packets back into Annex-B NAL units (start code 00 00 00 01 and the
 * unit): a single NAL packet at once, FU-A fragments from the start fragment to the end one.
 */
public class NaluAssembler {
	private static final byte[] START_CODE = {0, 0, 0, 1};

	private byte[] mBuffer = new byte[64 * 1024];
	private int mLength;
	private boolean mStarted;
	private boolean mEnd;
	private byte mPayloadType;
	private int mSSRC;
	private short mSequNo;
	private int mTimestamp;

	public void clear() {
		mLength = 0;
		mStarted = false;
		mEnd = false;
	}

	public void addSingleNalu(RtpVideoPacket packet) {
		clear();
		setHeader(packet);
		append(START_CODE, 0, START_CODE.length);
		append(packet.getData(), packet.getPayloadOffset(), packet.getPayloadLength());
		mEnd = true;
	}

	/**
	 * A middle or end fragment without its start fragment is dropped.
	 */
	public void addFragmentation(RtpVideoPacket packet) {
		if (packet.FuHeader.S == 1) {
			clear();
			append(START_CODE, 0, START_CODE.length);
			byte naluHeader = (byte) ((packet.FuInd.F & 0x01) << 7 | (packet.FuInd.NRI & 0x03) << 5
					| (packet.FuHeader.TYPE & 0x1F));
			append(new byte[] {naluHeader}, 0, 1);
			mStarted = true;
		} else if (!mStarted || mEnd) {
			clear();
			return;
		}
		setHeader(packet);
		append(packet.getData(), packet.getPayloadOffset(), packet.getPayloadLength());
		mEnd = packet.FuHeader.E == 1;
	}

	public boolean isNaluEnd() {
		return mEnd;
	}

	private void setHeader(RtpPacket packet) {
		mPayloadType = packet.payload;
		mSSRC = packet.ssrc;
		mSequNo = packet.seq_no;
		mTimestamp = packet.timestamp;
	}

	private void append(byte[] data, int offset, int length) {
		if (mLength + length > mBuffer.length) {
			byte[] buffer = new byte[Math.max(mBuffer.length * 2, mLength + length)];
			System.arraycopy(mBuffer, 0, buffer, 0, mLength);
			mBuffer = buffer;
		}
		System.arraycopy(data, offset, mBuffer, mLength, length);
		mLength += length;
	}

	public byte getPayloadType() {
		return mPayloadType;
	}

	public int getSSRC() {
		return mSSRC;
	}

	public short getSequNo() {
		return mSequNo;
	}

	public int getTimestamp() {
		return mTimestamp;
	}

	public byte[] getData() {
		return mBuffer;
	}

	public int getOffset() {
		return 0;
	}

	public int getLength() {
		return mLength;
	}
}
