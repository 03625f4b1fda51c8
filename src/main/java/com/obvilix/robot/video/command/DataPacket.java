/*
 * Wraps a byte range as IData so that sockets can send it. All three fields are mutable and the
 * array is not owned exclusively, so writing through getData() changes every packet that
 * references the same array.
 */
package com.obvilix.robot.video.command;

/**
 * A slice of a byte array. createRef and split share the caller's array instead of copying it.
 */
public class DataPacket implements IData {
	protected byte[] mData;
	protected int mOffset;
	protected int mLength;

	/**
	 * A zeroed buffer whose length is the whole capacity until setLength shortens it.
	 */
	public DataPacket(int capacity) {
		mData = new byte[capacity];
		mOffset = 0;
		mLength = capacity;
	}

	/**
	 * Keeps the caller's array as is. Nothing checks that offset and length fit inside it.
	 */
	protected DataPacket(byte[] data, int offset, int length) {
		mData = data;
		mOffset = offset;
		mLength = length;
	}

	public static DataPacket createRef(byte[] data, int offset, int length) {
		return new DataPacket(data, offset, length);
	}

	@Override
	public byte[] getData() {
		return mData;
	}

	@Override
	public int getOffset() {
		return mOffset;
	}

	@Override
	public int getLength() {
		return mLength;
	}

	/**
	 * Only the length changes; the array and offset stay the same.
	 */
	public void setLength(int length) {
		mLength = length;
	}

	/**
	 * Cuts the packet into pieces of at most maxLength bytes, in order; the last may be shorter.
	 */
	public DataPacket[] split(int maxLength) {
		// Ceiling division: 2500 bytes with maxLength 1000 gives 3 pieces of 1000, 1000 and 500.
		// An empty packet still yields one zero-length piece, and a maxLength of 0 throws
		// ArithmeticException.
		int count = Math.max(1, (mLength + maxLength - 1) / maxLength);
		DataPacket[] packets = new DataPacket[count];
		for (int i = 0; i < count; i++) {
			int offset = i * maxLength;
			// Each piece points into the same array at mOffset + i*maxLength, so later changes to
			// the source bytes show through all of them.
			packets[i] = createRef(mData, mOffset + offset, Math.min(maxLength, mLength - offset));
		}
		return packets;
	}
}
