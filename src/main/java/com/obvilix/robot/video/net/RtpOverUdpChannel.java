/*
 * Runs RTP over UDP on top of Channel. An RtpOverUdpSocket turns datagrams into RtpPackets, and
 * per-stream packers and unpackers, keyed by RtpIdent, handle each direction. send routes outgoing
 * data to the packer for its stream, which queues packets on the RtpSendThread. addUnpacker
 * registers each incoming stream with the RtpRecvThread as a payload handler. Packers and handlers
 * take the send thread, receive thread and retransmission callback current when they are added, so
 * those must be set first.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.codec.IDecoder;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpPacket;

import java.util.HashMap;
import java.util.Map;

public class RtpOverUdpChannel extends Channel {
	private static final String TAG = "RtpOverUdpChannel";
	
	private Map<RtpIdent, IRtpPacker> mPackers;
	private Map<RtpIdent, IRtpUnpacker> mUnpackers;
	private RetRequestCallBacker mRetRequestCallBacker;

	/**
	 * The socket gets a link back to this channel before it is installed.
	 */
	public RtpOverUdpChannel() {
		RtpOverUdpSocket socket = new RtpOverUdpSocket();
		socket.setChannel(this);
		setSocket(socket);
		mPackers = new HashMap<RtpIdent, IRtpPacker>();
		mUnpackers = new HashMap<RtpIdent, IRtpUnpacker>();
	}
	
	public RtpOverUdpChannel(int localPort) {
		this();
		this.setLocalPort(localPort);
	}
	
	public RtpOverUdpChannel(String localIp, int localPort) {
		this();
		this.setLocalIp(localIp);
		this.setLocalPort(localPort);
	}
	
	@Override
	public int open() {
		log.d(TAG, "open()");
		// A new socket is made only when none is set, so open never runs without one.
		if (mSocket == null) {
			RtpOverUdpSocket socket = new RtpOverUdpSocket();
			socket.setChannel(this);
			setSocket(socket);
		}
		return super.open();
	}

	@Override
	public ISendThread createSendThread(Channel channel, ISocket socket) {
		return new RtpSendThread(channel, socket);
	}
	
	@Override
	public IRecvThread createRecvThread(Channel channel, ISocket socket) {
		return new RtpRecvThread(channel, socket);
	}
	
	public void addRtpPacker(RtpIdent ident) {
		log.d(TAG, "addRtpPacker, RtpIdent: " + ident);
		
		// A duplicate ident keeps the existing packer; an unknown payload type stores nothing.
		if (mPackers.get(ident) == null) {
			IRtpPacker rtpPacker = RtpPackerFactory.createRtpPacker(ident.PayloadType);
			if (rtpPacker != null) {
				rtpPacker.setSendThread(getSendThread());
				rtpPacker.setPayloadType(ident.PayloadType);
				rtpPacker.setSSRC(ident.SSRC);
				mPackers.put(ident, rtpPacker);
			} else {
				log.e(TAG, "createRtpPacker failed, PayloadType: " + ident.PayloadType);
			}
		} else
			log.e(TAG, "RtpPacker already exist");
	}
	
	public void addUnpacker(RtpIdent ident, IDecoder decoder) {
		log.d(TAG, "addUnpacker, RtpIdent: " + ident);
		
		if (mUnpackers.get(ident) == null) {
			IRtpUnpacker rtpUnpacker = RtpUnpackerFactory.createRtpUnpacker(ident.PayloadType);
			if (rtpUnpacker != null) {
				rtpUnpacker.setDecoder(decoder);
				mUnpackers.put(ident, rtpUnpacker);
				RtpRecvThread recvThread = (RtpRecvThread)getRecvThread();
				// mRtpCallBackers is inherited; the handler is registered even when no callback is
				// found.
				RecvCallBacker callBack = mRtpCallBackers.get(ident);
				if (callBack == null)
					log.e(TAG, "Not found RecvCallBacker, RtpIdent: " + ident);
				// Handlers keep the retransmission callback set at this moment; a later
				// setRetRequestCallBacker does not reach them.
				recvThread.addRtpPayloadHandler(ident, rtpUnpacker, callBack, mRetRequestCallBacker);
			} else {
				log.e(TAG, "createRtpUnpacker failed, PayloadType: " + ident.PayloadType);
			}
		} else
			log.e(TAG, "RtpUnpacker already exist");
	}
	
	public IRtpPacker getRtpPacker(RtpIdent ident) {
		return mPackers.get(ident);
	}
	
	public IRtpUnpacker getRtpUnpacker(RtpIdent ident) {
		return mUnpackers.get(ident);
	}

	public void setRetRequestCallBacker(RetRequestCallBacker retRequestCallBacker) {
		mRetRequestCallBacker = retRequestCallBacker;
	}
	
	public void addSendAdderss(String remoteIp, int remotePort) {
		if (mSocket instanceof RtpOverUdpSocket)
			((RtpOverUdpSocket)mSocket).addSendAdderss(remoteIp, remotePort);
	}
	
	@Override
	public void send(IData data) {
		// Anything that is not an RtpPacket throws ClassCastException here.
		RtpPacket dataPacket = (RtpPacket)data;
		
		IRtpPacker rtpPacker = getRtpPacker(dataPacket.getRtpIdent());
		if (rtpPacker != null) {
			rtpPacker.pack(dataPacket);
		} else
			log.e(TAG, "Not found rtp packer, RtpIdentity: " + dataPacket.getRtpIdent());
	}
	
	@Override
	public RecvCallBacker getRecvCallBacker(IData data) {
		// Every failing case logs and falls through to return null.
		if (mRtpCallBackers != null) {
			if (data instanceof RtpPacket) {
				RtpPacket dataPacket = (RtpPacket)data;
				RecvCallBacker callBack = mRtpCallBackers.get(dataPacket.getRtpIdent());
				if (callBack != null)
					return callBack;
				else
					log.e(TAG, "Not found rtp data callbacker, RtpIdentity: " + dataPacket.getRtpIdent());
			} else {
				log.e(TAG, "Data isn't RtpDataPacket");
			}
		} else {
			log.e(TAG, "RtpDataCallBackers EMPTY");
		}
		return null;
	}
	
	/**
	 * The cast holds for threads from createSendThread, which always makes an RtpSendThread.
	 */
	public void resend(int SSRC, byte payloadType, short seqNo) {
		((RtpSendThread)getSendThread()).resend(SSRC, payloadType, seqNo);
	}
}
