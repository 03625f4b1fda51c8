/*
 * Splits receiving into two threads that share one queue. The receive thread loops on
 * ISocket.receive() and adds each non-null item to the queue under its monitor. The processing
 * thread waits on that monitor, polls items and hands each to the RecvCallBacker the channel picks
 * for it. start() opens the socket if needed, then starts both threads; stop() clears mIsOpened,
 * interrupts both threads and empties the queue.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;

import java.util.LinkedList;
import java.util.Queue;

public class RecvThread  implements IRecvThread 
{
	private static final String TAG = "RecvThread";
	
	private ISocket mSocket;
	private Channel mChannel;
	private Queue<IData> mQueue;
	
	private Thread mRecvThread;
	private Thread mProcThread;
	
	/**
	 * Volatile so both worker threads see the write that stop() makes.
	 */
	private volatile boolean mIsOpened;
	private long mRecvBeginTime;
	private long mProcBeginTime;
	
	private long mTotalRecv = 0;
	private long mTotalProc = 0;
	
	public RecvThread(Channel channel, ISocket socket) 
	{
		mChannel = channel;
		mSocket = socket;
		
		mRecvThread = new Thread(new RecvRunnable());
		mProcThread = new Thread(new ProcessRunnable());
		mQueue = new LinkedList<IData>();
	}
	
	public Channel getChannel() {
		return mChannel;
	}
	
	@Override
	public int start() {
		
		log.d(TAG, "start()");
		
		int nRet = 0;
		
		if (mIsOpened == false) 
		{
			// 打开socket
			if (mSocket != null && mSocket.isOpened() == false) {
				// The socket is opened only if it is not already open; an open socket leaves nRet
				// at 0.
				nRet = mSocket.open();
			}
			
			// 接收线程与处理线程
			if (nRet == 0) 
			{
				// Set before the threads start, so their loops are entered.
				mIsOpened = true;
				
				mRecvThread.start();
				mProcThread.start();
			}
		}
		
		return nRet;
	}

	@Override
	public void stop() 
	{
		log.d(TAG, "stop()");
		
		if (mIsOpened) {
			
			mIsOpened = false;
			
			if (mRecvThread != null) {
				// Interrupting ends the processing thread's wait(); the receive loop ends at its
				// next check of mIsOpened or of the socket's active state.
				mRecvThread.interrupt();
				mRecvThread = null;
			}
			
			if (mProcThread != null) {	
				mProcThread.interrupt();
				mProcThread = null;
			}
			
			synchronized (mQueue) {
				mQueue.clear();
			}
		}
		
	}
	
	////
	class RecvRunnable implements Runnable {

		@Override
		public void run() 
		{
			log.d(TAG, "RecvThread begin...");
			

			// Millisecond start time, from nanoTime divided by 1,000,000.
			mRecvBeginTime = System.nanoTime()/1000000;
			
			while (mIsOpened) 
			{
				if (mSocket.isActive()) 
				{   
					// A null from receive(), for a malformed frame or an error, is dropped and the
					// loop reads again; after an error the cleared active flag ends the loop.
					IData  recvData = mSocket.receive();
					if (recvData != null) 
					{
						++mTotalRecv;
						
						synchronized (mQueue) {
							mQueue.add(recvData);
							
							if (mQueue.isEmpty() == false) {
								// Wakes the processing thread waiting on the same monitor.
								mQueue.notify();
							}
						}
						
						log.v(TAG, "Recv count: " + mTotalRecv + ", recv queue size: " + mQueue.size()); 
					}
				} else {
					log.e(TAG, "Socket closed, Recv thread will exit.");
					break;
				}
			}

			log.d(TAG, "RecvThread end.");

			long total = System.nanoTime()/1000000 - mRecvBeginTime;
			
			log.d(TAG, "Recv total time: " + total/1000 + " seconds.");
			log.d(TAG, "Recv total count: " + mTotalRecv);
			// Average milliseconds per item; the guard avoids dividing by zero when nothing
			// arrived.
			log.d(TAG, "Recv average: " + (mTotalRecv > 0 ? (total/mTotalRecv) : 0) + " msec.");
		}	
	}
	
	class ProcessRunnable implements Runnable {

		@Override
		public void run() 
		{
			log.d(TAG, "ProcThread begin...");
			
			mProcBeginTime = System.nanoTime()/1000000;
			
			while (mIsOpened) 
			{
				// This unlocked check is only a fast path; the real test is repeated under the
				// lock.
				if (mQueue.isEmpty()) 
				{
					try {
						synchronized (mQueue) {
							// Checked again under the lock, so an item added after the check above is not missed.
							if (mQueue.isEmpty()) mQueue.wait();
						}
						
					} catch (InterruptedException e) {
						log.e(TAG, "Process queue wait() Interrupted");
						// An interrupt, as sent by stop(), ends the loop.
						break;
					}
				}
				
				IData  data = null;
				
				synchronized (mQueue) {
					
					data = mQueue.poll();
				}
		
				if (data != null) 
				{
					// Callbacks run one at a time on this thread, so a slow callback makes the
					// queue grow.
					RecvCallBacker callBacker = mChannel.getRecvCallBacker(data);

					if (callBacker != null) {  // 回调
						
						callBacker.onCallBack(data);
						
					}  else {
						log.e(TAG, "Not found RecvCallBacker !");
					}
					
					++mTotalProc;
					log.v(TAG, "Process count: " + mTotalProc + ", process queue size: " + mQueue.size()); 
					
				} 
			}

			log.d(TAG, "ProcThread end.");

			long total = System.nanoTime()/1000000 - mProcBeginTime;
			
			log.d(TAG, "Process total time: " + total/1000 + " seconds.");
			log.d(TAG, "Process total count: " + mTotalProc);
			log.d(TAG, "Process average: " + (mTotalProc > 0 ? (total/mTotalProc) : 0) + " msec.");
			
		}
		
	}
}
