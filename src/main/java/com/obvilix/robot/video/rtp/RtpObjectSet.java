package com.obvilix.robot.video.rtp;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Packets ordered by sequence number across the 32767 -> 0 wrap, without duplicates. Past the
 * capacity the oldest entry is dropped.
 */
public class RtpObjectSet<T extends RtpObject> {
	private static final int SEQU_RANGE = Short.MAX_VALUE + 1;

	private final LinkedList<T> mList = new LinkedList<T>();
	private final int mCapacity;

	public RtpObjectSet(int capacity) {
		mCapacity = capacity;
	}

	/**
	 * True when sequNo comes after preSequNo: less than half the number range ahead of it.
	 */
	public static boolean isBack(short preSequNo, short sequNo) {
		int distance = ((sequNo - preSequNo) % SEQU_RANGE + SEQU_RANGE) % SEQU_RANGE;
		return distance > 0 && distance < SEQU_RANGE / 2;
	}

	/**
	 * Returns false for a packet whose number is already in the set.
	 */
	public synchronized boolean addRtpPacket(T object) {
		short sequNo = object.getRtpSequNo();
		int index = mList.size();
		Iterator<T> it = mList.descendingIterator();
		while (it.hasNext()) {
			short other = it.next().getRtpSequNo();
			if (other == sequNo) {
				return false;
			}
			if (!isBack(sequNo, other)) {
				break;
			}
			index--;
		}
		mList.add(index, object);
		if (mList.size() > mCapacity) {
			mList.removeFirst();
		}
		return true;
	}

	public synchronized T peekFirst() {
		return mList.peekFirst();
	}

	public synchronized T peekLast() {
		return mList.peekLast();
	}

	public synchronized T pollFirst() {
		return mList.pollFirst();
	}

	public synchronized int size() {
		return mList.size();
	}

	public synchronized boolean isEmpty() {
		return mList.isEmpty();
	}

	public synchronized void clear() {
		mList.clear();
	}
}
