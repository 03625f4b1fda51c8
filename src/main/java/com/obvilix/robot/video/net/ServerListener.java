/*
 * Accepts TCP connections on a port from a background thread and wraps each accepted socket in a
 * TcpChannel passed to the channel listener. start() binds the port on the caller's thread, so a
 * bind failure shows as false, then starts the thread. stop() closes the listening socket, which
 * makes the blocked accept() throw, and waits for the thread to end. Connections accepted while no
 * listener is set are wrapped but not passed on.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;

import java.net.ServerSocket;
import java.net.Socket;

public class ServerListener
{
  private static final String TAG = "ServerListener";
  private ServerSocket mListenSocket;
  private ChannelListener mChannelListener;
  private int mPort;
  /**
   * Volatile because stop() clears it while the listen thread reads it.
   */
  private volatile boolean mIsStarted;
  private Thread mThread;

  public ServerListener(int port)
  {
    this.mPort = port;
    mThread = new Thread(new ListenRunnable());
  }

  public void setChannelListener(ChannelListener channelListener)
  {
    this.mChannelListener = channelListener;
  }

  public boolean start()
  {
    log.d(TAG, "start()");
    if (!mIsStarted)
    {
      try
      {
        mListenSocket = new ServerSocket(mPort);
      }
      catch (Exception e)
      {
        log.e(TAG, "Create ServerSocket error: " + e);
        return false;
      }
      mIsStarted = true;
      // stop() drops the thread, so a start after it takes a new one.
      if (mThread == null)
      {
        mThread = new Thread(new ListenRunnable());
      }
      mThread.start();
    }
    return mIsStarted;
  }

  public void stop()
  {
    log.d(TAG, "stop()");
    if (mIsStarted)
    {
      mIsStarted = false;

      if (mListenSocket != null)
      {
        try
        {
          // Closing unblocks accept() with an exception, letting the loop see the cleared flag.
          mListenSocket.close();
        }
        catch (Exception e)
        {
          log.e(TAG, "Listen socket close error: " + e);
        }
        mListenSocket = null;
      }

      if (mThread != null)
      {
        mThread.interrupt();
        // The port is released only once the blocked accept() has returned, so wait for the
        // thread (unless stop() is called from it) before a new start binds again.
        if (mThread != Thread.currentThread())
        {
          try
          {
            mThread.join();
          }
          catch (InterruptedException e)
          {
            Thread.currentThread().interrupt();
          }
        }
        mThread = null;
      }
    }
  }

  private class ListenRunnable
      implements Runnable
  {
    @Override
    public void run()
    {
      log.d(TAG, "Server listener thread begin...");
      while (mIsStarted)
      {
        try
        {
          // Any accept error while still started is logged and the loop tries again.
          Socket connectSocket = mListenSocket.accept();
          TcpChannel channel = new TcpChannel(connectSocket);
          if (mChannelListener != null)
          {
            mChannelListener.onAccept(channel);
          }
        }
        catch (Exception e)
        {
          log.e(TAG, "Listen socket accept error: " + e);
        }
      }
      log.d(TAG, "Server listener thread end.");
    }
  }
}
