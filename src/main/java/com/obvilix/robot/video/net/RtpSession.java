/*
 * Wraps a native RTP session from the "rtp" library, known by an int handle made in the
 * constructor and passed to every static native method. open() creates a NaluAssembler, applies
 * the local port and opens the native session, and marks the socket opened only when that returns
 * 0. close() calls the native close once per open. send() forwards the data's bytes while the
 * socket is active and otherwise returns -1. Collection through finalize() also closes a session
 * that is still open.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.NaluAssembler;

public class RtpSession extends SocketBase {

    private static final String TAG = "RtpSession";

    private int mRtpSession;
    private int mPayloadType;
    private NaluAssembler mNaluAssembler;
    private short mPreRtpSequNo;

    static {
        // Runs once when the class is initialised, so the library is loaded before any native
        // call.
        System.loadLibrary("rtp");
    }



    public RtpSession() {
        // Native handle that identifies this session in every later native call.
        mRtpSession = createRtpSession();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public int open() {
        log.d(TAG, "open()");
        int result = 0;

        if (!isOpened()) {
            mNaluAssembler = new NaluAssembler();
            // Applies the port stored in the base class to the native session right before it
            // opens.
            setLocalPort(mRtpSession, getLocalPort());
            result = open(mRtpSession);
            // A nonzero native result leaves the socket closed and is passed back to the caller.
            setOpened(result == 0);
        }

        return result;
    }

    @Override
    public void close() {
        log.d(TAG, "close()");

        // Only an open session is closed, so repeat close() calls, and finalize() after close(),
        // make no native call.
        if (isOpened()) {
            setOpened(false);
            close(mRtpSession);
        }
    }

    @Override
    public void setLocalPort(int localPort) {
        // Stored both natively and in the base class, so a later open() applies the same port
        // again.
        setLocalPort(mRtpSession, localPort);
        super.setLocalPort(localPort);
    }

    public void addSendAdderss(String address, int port) {
        addSendAdderss(mRtpSession, address, port);
    }

    public void setPayLoad(int payloadType) {
        mPayloadType = payloadType;
        setPayLoad(mRtpSession, payloadType);
    }

    public void setSamplingFrequency(float frequency) {
        setSamplingFrequency(mRtpSession, frequency);
    }

    public void setFrameRate(int frameRate) {
        setFrameRate(mRtpSession, frameRate);
    }

    @Override
    public int send(byte[] buff, int offset, int length) {
        return send(mRtpSession, buff, offset, length);
    }

    @Override
    public int send(IData data) {
        int ret = 0;

        if (isActive()) {
            ret = send(data.getData(), data.getOffset(), data.getLength());
            log.v(TAG, "send size: " + ret);
        } else {
            ret = -1;
            log.e(TAG, "send failed, mIsOpened=false");
        }

        return ret;
    }

    @Override
    public IData receive() {
        if (isActive()) {
            // The buffer holds up to MAX_MTU_LENGTH bytes. The native call's return becomes the
            // packet length, and zero or less gives null.
            DataPacket packet = new DataPacket(MAX_MTU_LENGTH);
            int size = receive(mRtpSession, packet.getData(), packet.getOffset(), packet.getLength());
            packet.setLength(size);

            log.v(TAG, "recv size: " + size);

            if (size <= 0) {
                return null;
            }

            // TODO 形成一个完整的Rtp包才返回
            return null;
        }

        log.v(TAG, "RtpSession is not active.");
        return null;
    }

    private static native int createRtpSession();
    private static native void setLocalPort(int rtp, int port);
    private static native void addSendAdderss(int rtp, String address, int port);
    private static native void setPayLoad(int rtp, int type);
    private static native void setSamplingFrequency(int rtp, float frequency);
    private static native void setFrameRate(int rtp, int rate);
    private static native int open(int rtp);
    private static native void close(int rtp);
    private static native int send(int rtp, byte[] buff, int offset, int length);
    private static native int receive(int rtp, byte[] buff, int offset, int length);
}
