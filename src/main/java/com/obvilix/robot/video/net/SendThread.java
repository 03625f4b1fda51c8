/*
 * Queues outgoing data and sends it from a background thread over the given socket. add() enqueues
 * under the queue's lock and wakes the sender, which polls one item at a time and passes it to the
 * socket. start() opens the socket when needed and starts the thread; stop() clears the flag,
 * interrupts the thread and drops queued items. The sender also ends when the socket stops being
 * active, after which start() can run it again.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;

import java.util.LinkedList;
import java.util.Queue;

public class SendThread
    implements ISendThread
{
  private static final String TAG = "SendThread";
  private Channel mChannel;
  private ISocket mSocket;
  private Queue<IData> mQueue;
  private Thread mThread;
  /**
   * Volatile because it is written by start(), stop() and the sender thread and read in the sender
   * loop.
   */
  private volatile boolean mIsOpened;

  public SendThread(Channel channel, ISocket socket)
  {
    mChannel = channel;
    mSocket = socket;
    mQueue = new LinkedList<IData>();
    mThread = new Thread(new SendRunnable());
  }

  public Channel getChannel()
  {
    return mChannel;
  }
  
  @Override
  public int start()
  {
    log.d(TAG, "start()");
    int ret = 0;
    // A start() while already running does nothing and returns 0.
    if (!mIsOpened)
    {
      if (mSocket != null && !mSocket.isOpened())
      {
        ret = mSocket.open();
      }

      if (ret == 0)
      {
        mIsOpened = true;
        // A thread runs once, so a start after stop() or after the sender ended takes a new one.
        if (mThread == null || mThread.getState() != Thread.State.NEW)
        {
          mThread = new Thread(new SendRunnable());
        }
        mThread.start();
      }
    }
    return ret;
  }

  @Override
  public void stop()
  {
    log.d(TAG, "stop()");
    if (mIsOpened)
    {
      // Cleared before the interrupt, so the loop sees it and exits once woken from wait().
      mIsOpened = false;

      if (mThread != null)
      {
        mThread.interrupt();
        mThread = null;
      }
      synchronized (mQueue)
      {
        mQueue.clear();
      }
    }
  }

  @Override
  public void add(IData data)
  {
    synchronized (mQueue)
    {
      mQueue.add(data);
      if (!mQueue.isEmpty())
      {
        // Wakes the sender if it waits on the queue.
        mQueue.notify();
      }
    }
  }

  private class SendRunnable
      implements Runnable
  {
    @Override
    public void run()
    {
      log.d(TAG, "SendThread begin...");
      while (mIsOpened)
      {
        if (mQueue.isEmpty())
        {
          try
          {
            synchronized (mQueue)
            {
              // Checked again under the lock, so an item added after the check above is not missed.
              if (mQueue.isEmpty()) mQueue.wait();
            }
          }
          catch (InterruptedException e)
          {
            log.e(TAG, "Queue wait() Interrupted");
            break;
          }
        }

        IData data = null;
        synchronized (mQueue)
        {
          // Can be null if stop() cleared the queue between the wait and this poll.
          data = mQueue.poll();
        }

        if (data == null)
        {
          log.e(TAG, "data null");
          continue;
        }

        // 检查Socket是否已关闭
        if (!mSocket.isActive())
        {
          log.e(TAG, "Socket closed, Send thread will exit.");
          // The item just polled is dropped, and clearing the flag lets a later start() run again.
          mIsOpened = false;
          break;
        }

        mSocket.send(data);
        log.v(TAG, "SendThread send queue size: " + mQueue.size());
      }
      log.d(TAG, "SendThread end.");
    }
  }
}
