/*
 * UDP transport for a channel. open binds a datagram socket from the local address values, send
 * copies each packet to every registered destination, and receive returns one datagram per call.
 * Packets are capped at 10 KiB, so a larger Message or DataPacket is split before sending. The
 * source of the first datagram received becomes the remote peer and a destination, which lets a
 * side that only listened reply.
 */
package com.obvilix.robot.video.net;

import android.text.TextUtils;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class UdpSocket extends SocketBase implements FirstRecvCallBacker {
	private static final String TAG = "UdpSocket";

	private DatagramSocket mSocket;
	/**
	 * Destinations for every send, kept in insertion order without duplicates.
	 */
	private List<InetSocketAddress> mSendAddrs = new ArrayList<InetSocketAddress>();

	public UdpSocket()
	{
		super();
		// This limit governs both how outgoing packets are split and how large each receive buffer
		// is.
		this.mMaxPacketLength = 10 * 1024;
	}

	public void finialize() {
		close();
	}

	@Override
	public int open() {
		log.d(TAG, "open()");

		if (isOpened() == false) {
			int ret = 0;

			try {
				String localIp = getLocalIp();
				int localPort = getLocalPort();
				log.d(TAG, "localIp: " + localIp + ", localPort: " + localPort);

				// Binding choice: an IP and a port bind exactly that address. A port alone binds
				// that port on all interfaces. With no port, the system picks a free one.
				if(!TextUtils.isEmpty(localIp) && localPort > 0) {
					mSocket = new DatagramSocket(new InetSocketAddress(
							localIp, localPort));
				} else {
					if(localPort > 0) {
						mSocket = new DatagramSocket(localPort);
					} else{
						mSocket = new DatagramSocket();
					}
				}

				mSocket.setSendBufferSize(4 * 1024 * 1024);
				mSocket.setReceiveBufferSize(4 * 1024 * 1024);

				setOpened(true);
			} catch (IOException e) {
				ret = -1;
				log.e(TAG, "UdpSocket open error: " + e);
			}

			return ret;
		} else {
			return 0;
		}
	}

	@Override
	public void close() {
		log.d(TAG, "close");
		if (isOpened()) {
			setOpened(false);
			// The opened flag is cleared first, so repeated close calls do nothing.
			if (mSocket != null && !mSocket.isClosed()) {
				mSocket.close();
				mSocket = null;
			}
		}
	}

	public void addSendAdderss(String ip, int port) {
		log.d(TAG, "addSendAdderss(), ip: " + ip + ", port: " + port);
		InetSocketAddress address = new InetSocketAddress(ip, port);
		// InetSocketAddress equality compares address and port, so adding the same pair twice
		// leaves one entry.
		if (!mSendAddrs.contains(address)) {
			mSendAddrs.add(address);
		}
	}

	@Override
	public int send(byte[] pData, int nOffset, int nLength) {
		// Stays -1 when there is no address to send to
		int ret = -1;

		try {
			// The same bytes go to each destination in list order, and the result becomes nLength
			// after a successful send. An I/O failure at one address stops the loop and returns
			// -1, even if earlier addresses were reached.
			for (InetSocketAddress addr : mSendAddrs) {
				DatagramPacket sendPack = new DatagramPacket(pData, nOffset,
						nLength);
				sendPack.setSocketAddress(addr);
				if(isActive()) {
					mSocket.send(sendPack);
					log.v(TAG, "send size: " + nLength);
					ret = nLength;
				} else {
					log.e(TAG, "socket closed!");
					return -1;
				}
			}
		} catch (IOException e) {
			ret = -1;
			setActive(false);
			log.e(TAG, "send error: " + e);
		}

		return ret;
	}
	

	@Override
	public int send(IData pack) {
		
		int ret = -1;
		
		// A packet up to 10 KiB is sent as one datagram. A longer one goes out one datagram per
		// split piece, and the last piece's result is returned.
		if(pack.getLength() <= mMaxPacketLength) {
			if(pack instanceof Message) {
				Message message = (Message)pack;
				message.encode();
			}
			
			if(isActive()) {
				ret = send(pack.getData(), pack.getOffset(), pack.getLength());
			} else {
				log.e(TAG, "socket closed!");
			}
		} else {
			if(pack instanceof Message) {
				Message message = (Message)pack;
				Message[] messages = message.split(mMaxPacketLength);
				for(Message msg : messages) {
					msg.encode();
					if(isActive()) {
						ret = send(msg.getData(), msg.getOffset(), msg.getLength());
					} else {
						log.e(TAG, "socket closed!");
						return -1;
					}
				}
			} else {
				DataPacket dataPacket = (DataPacket)pack;
				DataPacket[] tmpPackets = dataPacket.split(mMaxPacketLength);
				for(DataPacket packet : tmpPackets) {
					if(isActive()) {
						ret = send(packet.getData(), packet.getOffset(), packet.getLength());
					} else {
						log.e(TAG, "socket closed!");
						return -1;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public IData receive() {
		// The buffer takes a datagram as long as this class sends; a longer one is truncated to fit.
		DataPacket pack = new DataPacket(mMaxPacketLength);
		DatagramPacket recvPack = new DatagramPacket(pack.getData(),
				pack.getOffset(), pack.getLength());
		try {
			mSocket.receive(recvPack);
			// The packet length shrinks from the buffer size to the number of bytes actually
			// received.
			pack.setLength(recvPack.getLength());
			log.v(TAG, "recv size: " + pack.getLength());
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "recv error: " + e);
			return null;
		}

		// Only the first datagram sets the remote peer. Later datagrams from other senders are
		// returned without changing it or the destination list.
		if (getRemoteIp() == null) {
			setRemoteIp(recvPack.getAddress().getHostAddress());
			setRemotePort(recvPack.getPort());
			onRecvFirstPacket(getRemoteIp(), getRemotePort());
		}

		return pack;
	}

	@Override
	public void onRecvFirstPacket(String ip, int port) {
		log.d(TAG, "onRecvFirstPacket(), ip: " + ip + ", port: " + port);
		addSendAdderss(ip, port);
	}

}
