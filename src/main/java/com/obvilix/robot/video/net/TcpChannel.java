/*
 * Channel backed by a TcpSocket, built unconnected, with a remote address, or around an already
 * accepted Socket; each socket points back to this channel for its addresses. open() creates a
 * TcpSocket if none is set, then defers to Channel.open().
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;

import java.net.Socket;

public class TcpChannel
    extends Channel
{
  private static final String TAG = "TcpChannel";

  public TcpChannel()
  {
    TcpSocket tcpSocket = new TcpSocket();
    tcpSocket.setChannel(this);
    setSocket(tcpSocket);
  }

  public TcpChannel(String remoteIp, int remotePort)
  {
    this();
    setRemoteIp(remoteIp);
    setRemotePort(remotePort);
  }

  public TcpChannel(Socket socket)
  {
    TcpSocket tcpSocket = new TcpSocket(socket);
    tcpSocket.setChannel(this);
    setSocket(tcpSocket);
  }

  @Override
  public int open()
  {
    log.d(TAG, "open()");
    if (mSocket == null)
    {
      TcpSocket tcpSocket = new TcpSocket();
      tcpSocket.setChannel(this);
      setSocket(tcpSocket);
    }
    return super.open();
  }
}
