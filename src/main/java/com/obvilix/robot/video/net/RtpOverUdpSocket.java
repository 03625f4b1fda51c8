/*
 * Turns each received UDP datagram into an RtpPacket, whose class is chosen by the packet's
 * payload type, and decodes the datagram into it.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.RtpPacket;
import com.obvilix.robot.video.rtp.RtpPacketBuilder;

public class RtpOverUdpSocket extends UdpSocket {
	private static final String TAG = "RtpOverUdpSocket";
	
	private byte getPayloadType(byte[] data, int offset, int length) {
		// The payload type is the low seven bits of the second RTP header byte; the top bit is the
		// marker.
		return (byte)(data[offset + 1] & 0x7F);
	}
	
	private RtpPacket createRtpPacket(byte[] data, int offset, int length) {
		RtpPacket rtpPacket = RtpPacketBuilder.createRtpPacket(getPayloadType(data, offset, length));
		rtpPacket.decode(data, offset, length);
		return rtpPacket;
	}
	
	@Override
	public IData receive() {
		// A null datagram is logged and yields null.
		IData data = super.receive();
		if (data != null)
			return createRtpPacket(data.getData(), data.getOffset(), data.getLength());
		else
			log.e(TAG, "DataPacket null");
		return null;
	}
}
