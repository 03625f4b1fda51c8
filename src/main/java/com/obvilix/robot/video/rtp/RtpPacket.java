package com.obvilix.robot.video.rtp;

import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.net.RtpIdent;

/**
 * One RTP packet. A packet made by a packer holds the encoded datagram (12-byte header and
 * payload); a received one holds the datagram it was decoded from; a copy made by createCopy holds
 * only the payload, with the header fields beside it.
 */
public class RtpPacket extends DataPacket implements RtpObject {
	public static final int HEADER_LENGTH = 12;

	public int version;
	public int padding;
	public int extension;
	public int csrc_len;
	public int marker;
	public byte payload;
	public short seq_no;
	public int timestamp;
	public int ssrc;
	/** Milliseconds (monotonic clock) when it was received, or sent on the sender's side. */
	public long recvTime;

	protected int mPayloadOffset;
	protected int mPayloadLength;

	public RtpPacket() {
		super(null, 0, 0);
	}

	public RtpPacket(int capacity) {
		super(new byte[capacity], 0, 0);
	}

	/**
	 * Copy of the given payload with the given header fields.
	 */
	public static RtpPacket createCopy(byte payloadType, int ssrc, short seqNo, int timestamp, byte[] data, int offset, int length) {
		RtpPacket packet = new RtpPacket(length);
		System.arraycopy(data, offset, packet.mData, 0, length);
		packet.mLength = length;
		packet.mPayloadLength = length;
		packet.version = 2;
		packet.payload = payloadType;
		packet.ssrc = ssrc;
		packet.seq_no = seqNo;
		packet.timestamp = timestamp;
		return packet;
	}

	public static RtpPacket createCopy(RtpIdent ident, short seqNo, int timestamp, byte[] data, int offset, int length) {
		return createCopy((byte) ident.PayloadType, ident.SSRC, seqNo, timestamp, data, offset, length);
	}

	/**
	 * The number after the given one; 32767 wraps to 0.
	 */
	public static short getNextSequNo(short sequNo) {
		return (short) (sequNo >= Short.MAX_VALUE || sequNo < 0 ? 0 : sequNo + 1);
	}

	public boolean isNextRtpPacket(short preSequNo) {
		return seq_no == getNextSequNo(preSequNo);
	}

	/** Bytes between the fixed header and the payload (the FU bytes of a fragment). */
	protected int getExtraHeaderLength() {
		return 0;
	}

	/** Writes the extra header bytes at the given index. */
	protected void encodeExtraHeader(byte[] buf, int index) {
	}

	/** Reads the extra header bytes of a received packet; its payload starts at the given index. */
	protected void decodeExtraHeader(byte[] buf, int index, int length) {
	}

	/**
	 * Writes the header fields and the payload into this packet's buffer.
	 */
	public void encode(byte[] data, int offset, int length) {
		int headerLength = HEADER_LENGTH + csrc_len * 4 + getExtraHeaderLength();
		if (mData == null || mData.length < headerLength + length) {
			mData = new byte[headerLength + length];
		}
		byte[] b = mData;
		b[0] = (byte) ((version & 0x03) << 6 | (padding & 0x01) << 5 | (extension & 0x01) << 4 | (csrc_len & 0x0F));
		b[1] = (byte) ((marker & 0x01) << 7 | (payload & 0x7F));
		b[2] = (byte) (seq_no >> 8);
		b[3] = (byte) seq_no;
		b[4] = (byte) (timestamp >> 24);
		b[5] = (byte) (timestamp >> 16);
		b[6] = (byte) (timestamp >> 8);
		b[7] = (byte) timestamp;
		b[8] = (byte) (ssrc >> 24);
		b[9] = (byte) (ssrc >> 16);
		b[10] = (byte) (ssrc >> 8);
		b[11] = (byte) ssrc;
		for (int i = HEADER_LENGTH; i < HEADER_LENGTH + csrc_len * 4; i++) {
			b[i] = 0;
		}
		encodeExtraHeader(b, HEADER_LENGTH + csrc_len * 4);
		System.arraycopy(data, offset, b, headerLength, length);
		mOffset = 0;
		mLength = headerLength + length;
		mPayloadOffset = headerLength;
		mPayloadLength = length;
	}

	/**
	 * Reads a received datagram; the packet keeps a reference to the bytes. Returns false when the
	 * bytes are too short to be an RTP packet.
	 */
	public boolean decode(byte[] data, int offset, int length) {
		mData = data;
		mOffset = offset;
		mLength = length;
		if (length < HEADER_LENGTH) {
			mPayloadOffset = offset;
			mPayloadLength = 0;
			return false;
		}
		version = (data[offset] >> 6) & 0x03;
		padding = (data[offset] >> 5) & 0x01;
		extension = (data[offset] >> 4) & 0x01;
		csrc_len = data[offset] & 0x0F;
		marker = (data[offset + 1] >> 7) & 0x01;
		payload = (byte) (data[offset + 1] & 0x7F);
		seq_no = (short) ((data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF));
		timestamp = (data[offset + 4] & 0xFF) << 24 | (data[offset + 5] & 0xFF) << 16
				| (data[offset + 6] & 0xFF) << 8 | (data[offset + 7] & 0xFF);
		ssrc = (data[offset + 8] & 0xFF) << 24 | (data[offset + 9] & 0xFF) << 16
				| (data[offset + 10] & 0xFF) << 8 | (data[offset + 11] & 0xFF);
		int index = offset + HEADER_LENGTH + csrc_len * 4;
		int end = offset + length;
		if (extension == 1 && index + 4 <= end) {
			int extLen = (data[index + 2] & 0xFF) << 8 | (data[index + 3] & 0xFF);
			index += 4 + extLen * 4;
		}
		if (padding == 1 && length > HEADER_LENGTH) {
			end -= data[offset + length - 1] & 0xFF;
		}
		if (index > end) {
			mPayloadOffset = end;
			mPayloadLength = 0;
			return false;
		}
		decodeExtraHeader(data, index, end - index);
		mPayloadOffset = index + getExtraHeaderLength();
		mPayloadLength = Math.max(0, end - mPayloadOffset);
		return true;
	}

	public int getPayloadOffset() {
		return mPayloadOffset;
	}

	public int getPayloadLength() {
		return mPayloadLength;
	}

	public int getTimestamp() {
		return timestamp;
	}

	@Override
	public short getRtpSequNo() {
		return seq_no;
	}

	public RtpIdent getRtpIdent() {
		return new RtpIdent(payload, ssrc);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RtpPacket))
			return false;
		RtpPacket other = (RtpPacket) obj;
		return payload == other.payload && ssrc == other.ssrc && seq_no == other.seq_no;
	}

	@Override
	public int hashCode() {
		return (payload * 31 + ssrc) * 31 + seq_no;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [payload=" + payload + ", ssrc=" + ssrc + ", seq_no=" + seq_no
				+ ", timestamp=" + timestamp + ", marker=" + marker + ", length=" + mLength + "]";
	}
}
