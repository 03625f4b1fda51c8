package com.obvilix.robot.video.rtp;

/**
 * RTP packet carrying H.264 (payload type 96, RFC 6184). A fragment (FU-A) has the FU indicator
 * and FU header between the RTP header and its payload.
 */
public class RtpVideoPacket extends RtpPacket {
	public static class FuIndicator {
		public int F;
		public int NRI;
		public int TYPE;
	}

	public static class FuHeader {
		public int S;
		public int E;
		public int R;
		public int TYPE;
	}

	public FuIndicator FuInd = new FuIndicator();
	public FuHeader FuHeader = new FuHeader();
	/** NAL unit type of the payload (of the fragmented unit for FU-A). */
	private int mNaluType;
	private RtpPacketType mPacketType = RtpPacketType.RTPPACKET_SINGLENALU;

	public RtpVideoPacket() {
		super();
	}

	public RtpVideoPacket(int capacity) {
		super(capacity);
	}

	public RtpPacketType getRtpPacketType() {
		return mPacketType;
	}

	public void setRtpPacketType(RtpPacketType type) {
		mPacketType = type;
	}

	public int getFuhStartBit() {
		return FuHeader.S;
	}

	/**
	 * True for the units that open a key frame: IDR slices (5), SPS (7) and PPS (8).
	 */
	public boolean isIFrame() {
		int type = mPacketType == RtpPacketType.RTPPACKET_FRAGMENTATION ? FuHeader.TYPE : mNaluType;
		return type == 5 || type == 7 || type == 8;
	}

	@Override
	protected int getExtraHeaderLength() {
		return mPacketType == RtpPacketType.RTPPACKET_FRAGMENTATION ? 2 : 0;
	}

	@Override
	public void encode(byte[] data, int offset, int length) {
		if (mPacketType != RtpPacketType.RTPPACKET_FRAGMENTATION && length > 0) {
			mNaluType = data[offset] & 0x1F;
		}
		super.encode(data, offset, length);
	}

	@Override
	protected void encodeExtraHeader(byte[] buf, int index) {
		if (mPacketType == RtpPacketType.RTPPACKET_FRAGMENTATION) {
			buf[index] = (byte) ((FuInd.F & 0x01) << 7 | (FuInd.NRI & 0x03) << 5 | (FuInd.TYPE & 0x1F));
			buf[index + 1] = (byte) ((FuHeader.S & 0x01) << 7 | (FuHeader.E & 0x01) << 6
					| (FuHeader.R & 0x01) << 5 | (FuHeader.TYPE & 0x1F));
		}
	}

	@Override
	protected void decodeExtraHeader(byte[] buf, int index, int length) {
		if (length <= 0) {
			return;
		}
		int type = buf[index] & 0x1F;
		mNaluType = type;
		if (type == 28 && length >= 2) {
			mPacketType = RtpPacketType.RTPPACKET_FRAGMENTATION;
			FuInd.F = (buf[index] >> 7) & 0x01;
			FuInd.NRI = (buf[index] >> 5) & 0x03;
			FuInd.TYPE = type;
			FuHeader.S = (buf[index + 1] >> 7) & 0x01;
			FuHeader.E = (buf[index + 1] >> 6) & 0x01;
			FuHeader.R = (buf[index + 1] >> 5) & 0x01;
			FuHeader.TYPE = buf[index + 1] & 0x1F;
		} else if (type == 7) {
			mPacketType = RtpPacketType.RTPPACKET_SPS;
		} else if (type == 8) {
			mPacketType = RtpPacketType.RTPPACKET_PPS;
		} else if (type >= 24 && type <= 27) {
			mPacketType = RtpPacketType.RTPPACKET_AGGREGATION;
		} else {
			mPacketType = RtpPacketType.RTPPACKET_SINGLENALU;
		}
	}

	@Override
	public String toString() {
		return super.toString() + " " + mPacketType + (mPacketType == RtpPacketType.RTPPACKET_FRAGMENTATION
				? " S=" + FuHeader.S + " E=" + FuHeader.E + " type=" + FuHeader.TYPE : " type=" + mNaluType);
	}
}
