/*
 * Receives RTP packets on one thread and hands them, by stream ident, to handlers that a second
 * thread processes. The receive thread stamps each packet's arrival time, finds its handler by
 * RtpIdent, gives it the packet, then queues that handler and wakes the processing thread. The
 * processing thread waits on that queue, takes one handler at a time and lets it work through its
 * buffered packets. A packet whose ident has no handler from addRtpPayloadHandler is logged and
 * dropped. The volatile mIsOpened, set by start() and cleared by stop(), keeps both loops running.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpPacket;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class RtpRecvThread implements IRecvThread{

	private static final String TAG = "RtpRecvThread";
	private Thread mRecvThread;
	private Thread mProcThread;
	private Channel mChannel;
	private volatile boolean mIsOpened;
	private ISocket mSocket;
	
	/**
	 * Concurrent map because the receive thread reads it while callers may add handlers from other
	 * threads.
	 */
	private Map<RtpIdent, RtpPayloadHandler> mHandlers;
	/**
	 * A handler is queued once per packet it gets, so it can appear several times. This LinkedList
	 * is only touched while holding its own monitor.
	 */
	private Queue<RtpPayloadHandler> mProcQueue;
	
	public RtpRecvThread(Channel channel, ISocket socket){
		mChannel = channel;
		mSocket = socket;
		mRecvThread = new Thread(new RecvRunnable());
		mProcThread = new Thread(new ProcRunnable());
		mHandlers = new ConcurrentHashMap<RtpIdent, RtpPayloadHandler>();
		mProcQueue = new LinkedList<RtpPayloadHandler>();

	}
	
	public Channel getChannel(){
		return mChannel;
	}
	
	/**
	 * If a handler already exists for this ident it is kept, and the given unpacker and callbacks
	 * are ignored.
	 */
	public void addRtpPayloadHandler(RtpIdent ident, IRtpUnpacker rtpUnpacker, RecvCallBacker recvCallBacker, RetRequestCallBacker requestCallBacker){
		log.d(TAG,"addRtpPayloadHandler, rtpIdent: " + ident);
		RtpPayloadHandler handler = mHandlers.get(ident);
		if(handler == null){
			handler = new RtpPayloadHandler(ident, rtpUnpacker, recvCallBacker, requestCallBacker);
			mHandlers.put(ident, handler);
		}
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
			mRecvThread.start();
			mProcThread.start();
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
		if(mRecvThread != null){
			mRecvThread.interrupt();
			mRecvThread = null;
		}
		if(mProcThread != null){
			mProcThread.interrupt();
			mProcThread = null;
		}
		for (RtpPayloadHandler handler : mHandlers.values()) {
			handler.close();
		}
	}

	public void setProcInterval(int procInterval) {
		
	}
	
	class RecvRunnable implements Runnable{
		@Override
		public void run() {
			log.d(TAG, "RtpRecvThread begin...");
			while(mIsOpened){
				if(!mSocket.isActive()){
					log.e(TAG, "Socket closed, RtpRecvThread will exit.");
					break;
				}
				IData data =  mSocket.receive();
				if(data != null){
					RtpPacket packet = (RtpPacket) data;
					// Arrival time in milliseconds from the monotonic clock, so it only compares
					// with other nanoTime-based stamps.
					packet.recvTime = System.nanoTime()/1000000;
					RtpPayloadHandler handler =  mHandlers.get(packet.getRtpIdent());
					if(handler != null){
						handler.addRtpPacket(packet);
						synchronized (mProcQueue) {
							mProcQueue.add(handler);
							// Wakes the processing thread if it is blocked in wait() on an empty
							// queue.
							mProcQueue.notify();
						}
						
					}else{
						log.e(TAG, "Not found handler, RtpIdent: " + packet.getRtpIdent());
					}
				}
			}
			mHandlers.clear();
			log.d(TAG, "RecvThread end.");
		}
	}
	
	
	class ProcRunnable implements Runnable{
		@Override
		public void run() {
			log.d(TAG, "ProcThread begin...");
			while(mIsOpened){
				// This check runs outside the lock and again under it, so a handler queued in between
				// is not missed. After wait() returns, poll() may still give null, and that case is skipped.
				if(mProcQueue.isEmpty()){
					synchronized (mProcQueue) {
						try {
							if (mProcQueue.isEmpty()) mProcQueue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				RtpPayloadHandler handler = null;
				synchronized (mProcQueue) {
					handler =  mProcQueue.poll();
				}
				if(handler != null){
					// A false from handlePacket stops this pass early; the packets left stay with
					// the handler until it is polled from the queue again.
					while(!handler.getRtpPackets().isEmpty()){
						if(!handler.handlePacket()){
							break;
						}
					}
				}
			}
			mProcQueue.clear();
			log.d(TAG, "ProcThread end.");
		}
	}

}
