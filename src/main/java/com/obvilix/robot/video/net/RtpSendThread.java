/*
 * Sends RTP packets on one background thread, ordered by timestamp and paced to the rate at which
 * add() supplies them, and keeps recent sent packets for resending. add() puts a packet in a
 * TreeSet sorted by TimestampComparator, updates the average add interval and wakes the sender.
 * The sender takes the first packet, sleeps to keep pace, sends it and appends it to the sent
 * queue. resend() looks up a sent packet by ssrc, payload and sequence number and moves it back
 * into the send set. Each collection is guarded by synchronizing on itself.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpPacket;
import com.obvilix.robot.video.rtp.TimestampComparator;

import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;

public class RtpSendThread implements ISendThread {

	private static final String TAG = "RtpSendThread";
	/**
	 * Age in milliseconds past which the oldest packet is dropped from the sent queue.
	 */
	private static final int SENTPACKET_TTL = 3000;
	private volatile boolean mIsOpened;
	private Thread mThread;
	private Channel mChannel;
	private ISocket mSocket;
	
	/**
	 * Pending packets. As a TreeSet it keeps only one of any packets the comparator ranks equal.
	 */
	private TreeSet<RtpPacket> mSendSet;
	/**
	 * Packets already sent, in send order, kept so resend() can find them.
	 */
	private Queue<RtpPacket> mSentQueue;
	
	private long mTotalCount = 0;
	private long mBeginTime = 0;
	/**
	 * Average milliseconds between add() calls, used as the target gap between sends; it stays 10
	 * until the second add().
	 */
	private int mSendInterval = 10;
	private long mTotalLength = 0;
	private boolean mTestLostPacket = false;
	/**
	 * With dropping on, a packet is skipped when seq_no modulo this rate equals a countdown that
	 * starts at rate-1.
	 */
	private int mTestLostPacketRate = 1000;
	
	
	public RtpSendThread(Channel channel, ISocket socket){
		mChannel = channel;
		mSocket = socket;
		mSendSet = new TreeSet<RtpPacket>(new TimestampComparator());
		mSentQueue = new LinkedList<RtpPacket>();
		mThread = new Thread(new SendRunnable());
	}
	
	public Channel getChannel(){
		return mChannel;
	}
	
	@Override
	public int start() {
		log.d(TAG,"start()");
		if(!mIsOpened){
			int ret = 0;
			if(mSocket != null && !mSocket.isOpened()){
				ret = mSocket.open();
			}
			if(ret != 0){
				return ret;
			}
			mIsOpened = true;
			// A thread runs once, so a start after stop() or after the sender ended takes a new one.
			if(mThread == null || mThread.getState() != Thread.State.NEW){
				mThread = new Thread(new SendRunnable());
			}
			mThread.start();
			return 0;
		}else{
			return 0;
		}

	}

	@Override
	public void stop() {
		log.d(TAG,"stop()");
		if(!mIsOpened){return;}
		mIsOpened = false;
		if(mThread != null){
			mThread.interrupt();
			mThread = null;
		}
		synchronized (mSendSet) {
			// Pending packets are discarded; the sent queue is kept.
			mSendSet.clear();
		}
	}

	@Override
	public void add(IData data) {
		synchronized (mSendSet) {
			mSendSet.add((RtpPacket) data);
			mTotalCount++;
			// Example: first add at 1000 ms, fifth add at 1040 ms gives (1040-1000)/5 = 8 ms. The
			// count includes the first add.
			if(mTotalCount == 1){
				mBeginTime = System.nanoTime()/1000000;
			}else{
				// Average gap in milliseconds between add() calls since the first one.
				mSendInterval = (int) ((System.nanoTime()/1000000-mBeginTime)/mTotalCount);
			}
			if(!mSendSet.isEmpty()){
				mSendSet.notify();
			}
		}
		
	}

	/**
	 * Linear search of the sent queue. The first match goes back through add() and leaves the sent
	 * queue; it rejoins it after the sender sends it again.
	 */
	public void resend(int ssrc, byte payload, short sequNo){
		synchronized (mSentQueue) {
			for (RtpPacket packet : mSentQueue) {
				if(packet.ssrc == ssrc && packet.payload == payload && packet.seq_no == sequNo){
					add(packet);
					mSentQueue.remove(packet);
					log.v(TAG, "resend ssrc="+ssrc+", payload="+payload+", sequNo="+sequNo);
					return;
				}
			}
			log.e(TAG, "resend not found ssrc="+ssrc+", payload="+payload+", sequNo="+sequNo);
		}
	
	}
	
	
	private class SendRunnable implements Runnable {

		@Override
		public void run() {
			long beginSendTime = System.nanoTime()/1000000;
			// Test drops count down from rate-1 to 1 and then wrap.
			int lostPacketCount = mTestLostPacketRate -1;
			log.d(TAG, "RtpSendThread begin...");
			while(mIsOpened){
				if (mSendSet.isEmpty()) {
					try {
						synchronized (mSendSet) {
							// Checked again under the lock, so a packet added after the check above is not missed.
							if (mSendSet.isEmpty()) mSendSet.wait();
						}
					} catch (InterruptedException e) {
						break;
					}
				}
				RtpPacket packet = null;
				synchronized (mSendSet) {
					packet = mSendSet.pollFirst();
				}
				if(packet == null){
					log.e(TAG, "RtpPacket null");
					continue;
				}
				if(mSocket.isActive()){
					//控制发送速率
					int millis = 0;
					long endTime = System.nanoTime()/1000000;
					// Sleep = average add gap - time since the last send - one ms per queued
					// packet, so a backlog drains faster.
					millis = mSendInterval - (int)(endTime - beginSendTime) - mSendSet.size();
					
					// Example: interval 20, 5 ms since the last send, 3 queued gives 20-5-3 = 12
					// ms of sleep. A result of zero or less sends at once.
					if (millis > 0 ){
						if(mSendSet.size() > 10){
							log.v(TAG, "Warning: SendInterval: "+mSendInterval+", send sleep: "+millis
									+ ", send queue size["+mSendSet.size()+"]>10");
						}
						try {
							Thread.sleep(millis);
						} catch (InterruptedException e) {
							break;
						}
					}
					//测试丢包处理
					if(mTestLostPacket && packet.seq_no%mTestLostPacketRate == lostPacketCount){
						log.d(TAG, "will lost packet, sequNo="+packet.seq_no);
						lostPacketCount--;
						if(lostPacketCount == 0){
							lostPacketCount = mTestLostPacketRate -1;
						}
					}else{
						// Only a real send resets the pacing clock, so a skipped test packet does
						// not delay the next one.
						beginSendTime = System.nanoTime()/1000000;
						mSocket.send(packet);
					}
					// Each packet adds its length plus a fixed 42 bytes to the total used for the
					// KB/s log.
					mTotalLength += packet.getLength() + 42;
					synchronized (mSentQueue) {
						// recvTime is reused here as the send time, which the TTL check below ages
						// from.
						packet.recvTime = System.nanoTime()/1000000;
						mSentQueue.add(packet);
						// Only the head is checked, so at most one expired packet is dropped per
						// send.
						if(System.nanoTime()/1000000 - mSentQueue.peek().recvTime > SENTPACKET_TTL){
							mSentQueue.poll();
						}
					}
				}else{
					log.e(TAG, "Socket closed, RtpSendThread will exit.");
					mIsOpened = false;
					break;
				}
			}
			log.d(TAG, "RtpSendThread end.");

			// Measured from the first add(), not from when the thread started.
			long seconds = (System.nanoTime()/1000000 - mBeginTime)/1000;
			// Rates are only meaningful after at least one full second
			if(seconds > 0){
				log.d(TAG, "DataTotalLength: "+mTotalLength + ", " 
						+ "seconds: " + seconds +", "
						+ "packet: "+mTotalCount/seconds + " pkt/S, "
						+ "speed: "+mTotalLength/1024/seconds+" KB/S");
			}
		}

	}
}
