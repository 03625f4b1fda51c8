/*
 * Orders, checks and delivers one RTP stream. The receive side queues packets with addRtpPacket,
 * and handlePacket takes them one at a time, unpacks them and passes the result to the receive
 * callback. When a new newest packet leaves a gap, each missing sequence number is recorded with
 * the time it was found, and a retransmission is requested. Later arrivals of those numbers update
 * the retransmission counts. packetsLock is held while addRtpPacket works and while handlePacket
 * removes a packet.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpObjectSet;
import com.obvilix.robot.video.rtp.RtpPacket;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RtpPayloadHandler {
	private static final String TAG = "RtpPayloadHandler";
	/**
	 * Milliseconds handlePacket waits for the next sequence number before delivering out of order.
	 */
	private static final int RETRANSMIT_TIMEOUT = 1000;
	/**
	 * Milliseconds after which a lost-packet entry may be dropped.
	 */
	private static final int LOSTPACKET_TTL = 3000;
	private RtpIdent mRtpIdent;
	private IRtpUnpacker mRtpUnpacker;
	private RecvCallBacker mRecvCallBacker;
	private RetRequestCallBacker mRetRequestCallBacker;
	
	/**
	 * The last packet handed to the unpacker; packets not newer than it are treated as late.
	 */
	private RtpPacket mUnpackPacket = null;
	private RtpObjectSet<RtpPacket> mRtpPackets;
	private TreeMap<Short, LostPacket> mLostPackets;
	private Lock packetsLock = new ReentrantLock();
	private DecimalFormat mPercentFormat = new DecimalFormat("0.00%");
	private int mTotalRecv;
	private int mTotalLost;
	private int mTotalCount;
	private double mPacketLossRate;
	private int mTotalRecvRet;
	private int mRecvRetOk;
	private double mRecvRetRate;
	private double mRetOkRate;
	private double mSendRetRate;
	private double mRetTimeoutRate;
	private int mRecvRetTimeout;
	private boolean mIsCheckLost = true;
	private boolean mIsSupportRet = true;
	
	/**
	 * -1 means nothing has been delivered yet, so the first packet goes out without waiting.
	 */
	private short mPreSequNo = -1;
	private int mTotalSendRet;
	
	public RtpPayloadHandler(RtpIdent rtpIdent, IRtpUnpacker rtpUnpacker, RecvCallBacker recvCallBacker,
			RetRequestCallBacker retRequestCallBacker) {
		super();
		mRtpIdent = rtpIdent;
		mRtpUnpacker = rtpUnpacker;
		mRecvCallBacker = recvCallBacker;
		mRetRequestCallBacker = retRequestCallBacker;
		
		mRtpPackets = new RtpObjectSet<RtpPacket>(1000);
		if(mIsCheckLost)
			mLostPackets = new TreeMap<Short, LostPacket>();
	}

	public RtpObjectSet<RtpPacket> getRtpPackets() {
		return mRtpPackets;
	}
	
	public void addRtpPacket(RtpPacket packet) {
		LostPacket lostPacket;
		packetsLock.lock();
		try {
			mTotalRecv++;
			// A packet is queued if nothing has been unpacked yet, if its timestamp is newer, or
			// if the timestamp is equal and isBack places its sequence after the unpacked one.
			if(mUnpackPacket == null || packet.timestamp > mUnpackPacket.timestamp || 
					(packet.timestamp == mUnpackPacket.timestamp && 
					mRtpPackets.isBack(mUnpackPacket.seq_no, packet.seq_no))) {
				// Comparing the last packet before and after the insert means gaps are checked
				// only when the newest packet changes.
				RtpPacket pre = mRtpPackets.peekLast();
				mRtpPackets.addRtpPacket(packet);
				String s = ", recv " + packet + ", unpack " + mUnpackPacket + ", mTotalRecv: " + mTotalRecv + 
						", TotalLost: " + mTotalLost + ", LostPackets.size(): " + mLostPackets.size() +
						", TotalRecvRet: " + mTotalRecvRet + ", RecvRetRate: " + mPercentFormat.format(mRecvRetRate) + 
						", RecvRetOk: " + mRecvRetOk + ", RetOkRate: " + mPercentFormat.format(mRetOkRate) +
						", RecvRetTimeout: " + mRecvRetTimeout + ", RetTimeoutRate: " + mPercentFormat.format(mRetTimeoutRate);
				RtpPacket next = mRtpPackets.peekLast();
				if (mRtpPackets.size() > 10)
					log.v(TAG, "Warning: " + mRtpIdent + ", the recv list size[" + mRtpPackets.size() + "]>10");
				
				if (mIsCheckLost) {
					// A number already listed as lost has arrived in time, so it counts as a
					// successful retransmission.
					lostPacket = mLostPackets.get(packet.seq_no);
					if (lostPacket == null) {
						if (next != null && pre != null && next != pre) {
							checkLostPacket(pre.seq_no, next.seq_no);
						}
							
						if (mLostPackets.size() > 0)
							removeTimeoutLostPacket();
					} else {
						removeLostPacket(packet.seq_no);
						mTotalRecvRet++;
						mRecvRetRate = (double)mTotalRecvRet / mTotalSendRet;
						mRecvRetOk++;
						mRetOkRate = (double)mRecvRetOk / mTotalSendRet;
						log.d(TAG, "retTime: " + (packet.recvTime - lostPacket.lostTime) + s);
					}
				}
			} else {
				// Late packets are never queued; a listed lost number counts as a timed-out
				// retransmission, and anything else is logged as invalid.
				if (mIsCheckLost) {
					lostPacket = mLostPackets.get(packet.seq_no);
					if (lostPacket != null) {
						removeLostPacket(packet.seq_no);
						mTotalRecvRet++;
						mRecvRetRate = (double)mTotalRecvRet / mTotalSendRet;
						mRecvRetTimeout++;
						mRetTimeoutRate = (double)mRecvRetTimeout / mTotalSendRet;
						log.d(TAG, "Timeout packet: " + (packet.recvTime - lostPacket.lostTime) + ", recv " + packet + ", lost " + lostPacket);
					} else {
						if (mLostPackets.size() > 0)
							removeTimeoutLostPacket();
						log.e(TAG, "Recv invalid packet, sequNo=" + packet.seq_no);
					}
				}
			}
		} finally {
			packetsLock.unlock();
		}
	}

	public void setRetRequestCallBacker(RetRequestCallBacker retRequestCallBacker) {
		mRetRequestCallBacker = retRequestCallBacker;
	}

	private void checkLostPacket(short sequNo, short endSequ) {
		int count = 0;
        // Counts the numbers strictly between the two: from 10 to 14 that is 3 (11, 12, 13). With
        // a wrap from 32766 to 1 it is 32767 + 1 - 32766 = 2. Equal numbers give 0.
        if (endSequ > sequNo ) {
            count = endSequ - sequNo - 1;
        } else if (endSequ < sequNo ) {
            count = Short.MAX_VALUE + endSequ - sequNo;
        }
        
        if (count > 0) {
        	for (int i=0; i<count; i++) {
	        	short  newSequ = (short)(sequNo + 1 + i);
				// Maps an overflowed short back into 0..32767: (short)32768 is -32768, and adding
				// 32768 gives 0, so the wrap case lists 32767 and 0.
				if (newSequ < 0)
					newSequ += Short.MAX_VALUE + 1;
				
	        	if (!mLostPackets.containsKey(newSequ)) {
					// lostTime is in milliseconds from nanoTime, the same clock as recvTime
					// comparisons.
					mLostPackets.put(newSequ, new LostPacket(newSequ, System.nanoTime() / 1000000));
					mTotalLost++;
					if (mLostPackets.size() > 10)
						log.w(TAG, "Warning: the lost packet size=" + mLostPackets.size());
					// A request goes out only when retransmission is on and a callback is set;
					// each request is counted.
					if (mIsSupportRet && mRetRequestCallBacker != null) {
						mRetRequestCallBacker.onExec(mRtpIdent.Role, mRtpIdent.Id,
								mRtpIdent.SSRC, (byte)mRtpIdent.PayloadType, newSequ);
						mTotalSendRet++;
						if (mTotalRecv > 0)
							mSendRetRate = (double)mTotalSendRet / mTotalLost;
					}
					// The expected total is received minus retransmitted plus lost, and it is the
					// denominator of the loss rate.
					mTotalCount = mTotalRecv - mTotalRecvRet + mTotalLost;
					if (mTotalRecv > 0)
						mPacketLossRate = (double)mTotalLost / mTotalCount;
					log.d(TAG, "find lost sequNo=" + newSequ + ", pre sequNo=" + sequNo +
							", cur sequNo=" + endSequ + ", TotalCount: " + mTotalCount + 
							", TotalLost: " + mTotalLost + ", PacketLossRate: " + mPercentFormat.format(mPacketLossRate) +
							", TotalSendRet: " + mTotalSendRet + ", SendRetRate: " + mPercentFormat.format(mSendRetRate));
	        	}
        	}
        }
	}
	
	private void removeLostPacket(short sequNo) {
		mLostPackets.remove(sequNo);
	}
	
	private void removeTimeoutLostPacket() {
		// At most one expired entry is removed per call; the break also stops the iteration right
		// after the map is changed, which would otherwise make the TreeMap iterator fail.
		for (Map.Entry<Short, LostPacket> entry : mLostPackets.entrySet()) {
			long now = System.nanoTime() / 1000000;
			if (now - entry.getValue().lostTime > LOSTPACKET_TTL) {
				mLostPackets.remove(entry.getKey());
				break;
			}
		}
	}
	
	public boolean handlePacket() {
		if (!mRtpPackets.isEmpty()) {
			// With loss checking on, the last queued packet is held until another one arrives.
			if (!mIsCheckLost || mRtpPackets.size() > 1) {
				if (mIsSupportRet) {
					RtpPacket first = mRtpPackets.peekFirst();
					boolean isNextPkt = first.isNextRtpPacket(mPreSequNo);
					long waitTime = System.nanoTime() / 1000000 - first.recvTime;
					boolean checkTimeout = waitTime > RETRANSMIT_TIMEOUT;
					// The packet is delivered if it is the first ever, the next in order, or
					// queued over RETRANSMIT_TIMEOUT ms. For example, after 10, a packet 12 queued
					// 400 ms ago waits; after 1000 ms it is delivered and 11 is skipped.
					if (mPreSequNo < 0 || isNextPkt || checkTimeout) {
						if (!isNextPkt && checkTimeout) {
							log.e(TAG, "isNextPkt: " + isNextPkt + ", PreSequNo: " + mPreSequNo + 
									", SequNo: " + first.seq_no + ", Timeout: " + waitTime);
						}
					} else {
						return false;
					}
				}
			} else
				return false;
			
			RtpPacket packet = null;
			packetsLock.lock();
			try {
				packet = mRtpPackets.pollFirst();
				mPreSequNo = packet.seq_no;
			} finally {
				packetsLock.unlock();
			}
			
			IData data = null;
			if (mRtpUnpacker != null) {
				// Set before unpacking, so addRtpPacket treats anything older as late from now on.
				mUnpackPacket = packet;
				data = mRtpUnpacker.unpack(packet);
			} else
				log.e(TAG, "Not found RtpUnpacker");

			// Returns true only when the callback received data; a null from the unpacker consumes
			// the packet but returns false.
			if (data != null) {
				if (mRecvCallBacker != null) {
					mRecvCallBacker.onCallBack(data);
					return true;
				} else
					log.e(TAG, "Not found RecvCallBacker, rtpIdent: " + mRtpIdent);
			}
		}
		return false;
	}
	
	/**
	 * Only the queue is cleared; the lost-packet map and the counters remain.
	 */
	public void close() {
		if(mRtpPackets != null) {
			mRtpPackets.clear();
		}
	}
}
