/*
 * A Channel whose socket is an RtpSession and whose receive side is an RtpRecvThread. Each
 * constructor creates a session, links it back to this channel and may then set the local ip and
 * port. open() makes a new session if the socket has been cleared, then defers to Channel.
 * setPayloadType and setTimestamp cast the socket to RtpSession directly, while addSendAdderss
 * does nothing unless the socket is one.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;

public class RtpSessionChannel extends Channel {
    private static final String TAG = "RtpSessionChannel";

    public RtpSessionChannel() {
        RtpSession session = new RtpSession();
        session.setChannel(this);
        setSocket(session);
    }

    public RtpSessionChannel(int localPort) {
        this();
        setLocalPort(localPort);
    }

    public RtpSessionChannel(String localIp, int localPort) {
        this();
        setLocalIp(localIp);
        setLocalPort(localPort);
    }

    @Override
    public IRecvThread createRecvThread(Channel channel, ISocket socket) {
        return new RtpRecvThread(channel, socket);
    }

    @Override
    public int open() {
        log.d(TAG, "open()");

        // Replaces a cleared socket so open() always has a session that is linked back to this
        // channel.
        if (mSocket == null) {
            RtpSession session = new RtpSession();
            session.setChannel(this);
            setSocket(session);
        }

        return super.open();
    }

    public void setPayloadType(int payloadType) {
        RtpSession session = (RtpSession) getSocket();
        session.setPayLoad(payloadType);
    }

    public void setTimestamp(int samplingRate, int frameRate) {
        RtpSession session = (RtpSession) getSocket();
        session.setSamplingFrequency(samplingRate);
        session.setFrameRate(frameRate);
    }

    public void addSendAdderss(String address, int port) {
        if (mSocket instanceof RtpSession) {
            ((RtpSession) mSocket).addSendAdderss(address, port);
        }
    }
}
