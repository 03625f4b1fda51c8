/*
 * Shared state for sockets: opened and active flags, a maximum packet length, and address getters
 * and setters that go through the channel. setOpened() also sets active to the same value, and
 * isActive() needs both, so setActive(false) makes an opened socket report inactive, as the send
 * thread checks. The address methods need a channel, set by constructor or setChannel(), before
 * use.
 */
package com.obvilix.robot.video.net;

public abstract class SocketBase
    implements ISocket
{
  public static final int MAX_MTU_LENGTH = 1500;
  protected Channel mChannel;
  private boolean mIsOpened = false;
  private boolean mIsActive = false;
  protected int mMaxPacketLength = 1024;

  public SocketBase()
  {
  }

  public SocketBase(Channel channel)
  {
    mChannel = channel;
  }

  public Channel getChannel()
  {
    return mChannel;
  }

  public void setChannel(Channel channel)
  {
    this.mChannel = channel;
  }

  @Override
  public boolean isOpened()
  {
    return mIsOpened;
  }

  public void setOpened(boolean opened)
  {
    this.mIsOpened = opened;
    // Opening marks the socket active, closing marks it inactive.
    setActive(mIsOpened);
  }

  @Override
  public boolean isClosed()
  {
    return !mIsOpened;
  }

  @Override
  public boolean isActive()
  {
    return mIsOpened && mIsActive;
  }

  public void setActive(boolean active)
  {
    mIsActive = active;
  }

  public int getMaxPacketLength()
  {
    return mMaxPacketLength;
  }

  public void setMaxPacketLength(int maxPacketLength)
  {
    this.mMaxPacketLength = maxPacketLength;
  }

  @Override
  public String getLocalIp()
  {
    return mChannel.getLocalIp();
  }

  @Override
  public void setLocalIp(String localIp)
  {
    mChannel.setLocalIp(localIp);
  }

  @Override
  public int getLocalPort()
  {
    return mChannel.getLocalPort();
  }

  @Override
  public void setLocalPort(int localPort)
  {
    mChannel.setLocalPort(localPort);
  }

  @Override
  public String getRemoteIp()
  {
    return mChannel.getRemoteIp();
  }

  @Override
  public void setRemoteIp(String remoteIp)
  {
    mChannel.setRemoteIp(remoteIp);
  }

  @Override
  public int getRemotePort()
  {
    return mChannel.getRemotePort();
  }

  @Override
  public void setRemotePort(int remotePort)
  {
    mChannel.setRemotePort(remotePort);
  }
}
