/*
 * Carries framed command messages over a TCP stream. It either connects out to the address held by
 * the channel or wraps a socket that was already accepted. open creates data streams over the
 * socket and marks the object opened. send writes raw bytes, or encodes a message and splits it
 * into pieces no longer than mMaxPacketLength when needed. receive reads one frame, turns its JSON
 * parameters into a Message through CommandFactory and attaches the body. Any stream I/O failure
 * marks the socket inactive, and a failed read also notifies the channel.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.Utils;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.CommandFactory;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpSocket extends SocketBase {
	private static final String TAG = "TcpSocket";
	
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect, so opening fails after five
	 * seconds when the peer cannot be reached.
	 */
	private static final int CONNECT_TIME = 5000;

	private Socket mSocket;
	private DataInputStream mInputStream;
	private DataOutputStream mOutputStream;

	private SocketType mSocketType;
	/**
	 * Reused for each frame's parameter bytes and grown only when a longer parameter block
	 * arrives, so steady traffic does not allocate a new buffer per message.
	 */
	private byte[] mCmdParamBuff;
	
	public TcpSocket() {
		super();
		log.d(TAG, "ACTIVE TcpSocket");
		mSocketType = SocketType.ACTIVE;
	}
	
	/**
	 * Passive mode: the socket is already connected, so open only wraps its streams and never
	 * connects.
	 */
	public TcpSocket(Socket socket) {
		super();
		log.d(TAG, "PASSIVE TcpSocket, RemoteSocketAddress: " + socket.getRemoteSocketAddress().toString());
		mSocket = socket;
		mSocketType = SocketType.PASSIVE;
	}

	public void finialize() {
		close();
	}

	@Override
	public String getLocalIp() {
		// Until a socket is held, the address getters report the values configured on the channel.
		// After that they report the socket's real endpoints.
		return mSocket == null ? mChannel.getLocalIp()
				: mSocket.getLocalAddress().getHostAddress();
	}

	@Override
	public int getLocalPort() {
		return mSocket == null ? mChannel.getLocalPort()
				: mSocket.getLocalPort();
	}

	@Override
	public String getRemoteIp() {
		return mSocket == null ? mChannel.getRemoteIp()
				: ((InetSocketAddress)mSocket.getRemoteSocketAddress()).getAddress().getHostAddress();
	}

	@Override
	public int getRemotePort() {
		return mSocket == null ? mChannel.getRemotePort()
				: ((InetSocketAddress)mSocket.getRemoteSocketAddress()).getPort();
	}

	@Override
	public int open() {
		log.d(TAG, "open()");
		if (isOpened() == false) {
			int ret = 0;
			// Only an active socket connects here. A passive one goes straight to stream creation
			// with ret still 0.
			if(mSocketType == SocketType.ACTIVE) {
				try {
					log.d(TAG, "Channel.getRemoteIp(): " + mChannel.getRemoteIp() + ", Channel.getRemotePort(): " + mChannel.getRemotePort());
					InetSocketAddress addr = new InetSocketAddress(
							mChannel.getRemoteIp(), mChannel.getRemotePort());
					mSocket = new Socket();

					// Buffer sizes are set before connect so that they apply to the connection
					// from its start.
					mSocket.setSendBufferSize(2 * 1024 * 1024);
					mSocket.setReceiveBufferSize(2 * 1024 * 1024);
					
					// Linger on with a zero timeout makes close discard unsent data and reset the
					// connection instead of waiting.
					mSocket.setSoLinger(true, 0);

					mSocket.connect(addr, CONNECT_TIME);
				} catch (IOException e) {
					ret = -1;
					log.e(TAG, "Tcp socket connect: " + e);
					// The socket that failed is closed and dropped, so the address getters read the
					// channel again and a retry starts afresh.
					try {
						mSocket.close();
					} catch (IOException ce) {
						log.e(TAG, "TcpSocket close error: " + ce);
					}
					mSocket = null;
				}
			}

			// Reached with ret 0 either after a successful connect or directly for a passive
			// socket.
			if (ret == 0) {
				try {
					mInputStream = new DataInputStream(
							mSocket.getInputStream());
					mOutputStream = new DataOutputStream(
							mSocket.getOutputStream());
					setOpened(true);
				} catch (IOException e) {
					ret = -1;
					log.e(TAG, "TcpSocket open error: " + e);
					setOpened(false);
				}
			}

			return ret;
		} else {
			return 0;
		}
	}

	@Override
	public void close() {
		log.d(TAG, "close()");
		if (isOpened()) {
			// The opened flag is cleared first, so a second close call does nothing.
			setOpened(false);
			try {
				if(mSocket != null) {
					mSocket.close();
					mSocket = null;
				}

				if(mInputStream != null) {
					mInputStream.close();
					mInputStream = null;
				}

				if(mOutputStream != null) {
					mOutputStream.close();
					mOutputStream = null;
				}
			} catch (IOException e) {
				log.e(TAG, "TcpSocket close error: " + e);
			}
		}
	}

	@Override
	public int send(byte[] pData, int nOffset, int nLength) {
		int ret = 0;

		try {
			mOutputStream.write(pData, nOffset, nLength);
			log.v(TAG, "send len: " + nLength);
			log.v(TAG, "send data: " + Utils.getHexString(pData, nOffset, nLength));
		} catch (IOException e) {
			ret = -1;
			setActive(false);
			log.e(TAG,"send error: " + e);
		}

		// Returns the requested byte count on success. Any write failure returns -1 and also marks
		// the socket inactive.
		return ret == 0 ? nLength : ret;
	}

	@Override
	public int send(IData pack) {
		
		int ret = -1;
		
		// A packet within the limit goes out in one write, and a Message is encoded first. A
		// longer Message is split and each piece is encoded separately. Any longer packet that is
		// not a Message is cast to DataPacket and split as raw data.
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
				// Pieces go out in order. The result is that of the last piece, or -1 as soon as
				// the socket is found inactive, and any later pieces are then not sent.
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
		log.v(TAG, "receive()");

		// Frame layout read below, with integers in big-endian order: a type byte, seven more
		// header bytes, msgLen, paramLen, paramLen bytes of JSON, bodyLen, bodyLen bytes of body,
		// then any bytes msgLen counts beyond those.
		byte msgType = 0;
		try {
			msgType = mInputStream.readByte();
			log.v(TAG, "msgType: " + msgType);
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			
			if(mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			
			return null;
		}
		
		// Type 0 is a heartbeat: drop the rest of its header
		if(msgType == 0)
		{
			try {
				mInputStream.skipBytes(7);
				log.v(TAG, "skip heart bytes: 7");
			} catch (IOException e) {
				setActive(false);
				log.e(TAG, "SOCKET_ERROR: " + e);
				
				if(mChannel != null) {
					mChannel.tirggerConnectDisconnect(-1);
				}
			}
			return null;
		}
		else if(msgType != Message.TYPE_MESSAGE)
		{
			// A type other than heartbeat or TYPE_MESSAGE returns null without reading further and
			// without marking the socket inactive.
			log.e(TAG, "msgType error, msgType: " + msgType);
			return null;
		}

		try {
			mInputStream.skipBytes(7);
			log.v(TAG, "skipBytes: 7");
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			
			if(mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			
			return null;
		}

		int msgLen = 0;
		try {
			msgLen = mInputStream.readInt();
			if (msgLen <= 0) {
				log.e(TAG, "msgLen error, msgLen: " + Utils.getHexString(msgLen)); 
				return null;
			}
			log.v(TAG, "msgLen: " + msgLen);
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			
			if(mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			
			return null;
		}

		int paramLen = 0;
		Message message = null;
		String jsonString = null;
		try {
			paramLen = mInputStream.readInt();
			// The parameter and body lengths must each lie between 0 and 1500 bytes. A value
			// outside that range makes receive return null.
			if (paramLen < 0 || paramLen > 1500) {
				log.e(TAG, "******************, paramLen error, paramLen: " + Utils.getHexString(paramLen));
				return null;
			}
			log.v(TAG, "paramLen: " + paramLen);
			
			if(paramLen > 0) {
				if(mCmdParamBuff == null || mCmdParamBuff.length < paramLen) {
					mCmdParamBuff = new byte[paramLen];
				}
				mInputStream.readFully(mCmdParamBuff, 0, paramLen);
				
				jsonString = NtoH.getString(mCmdParamBuff, 0, paramLen);
				jsonString = getJson(jsonString);
				log.d(TAG, "JSON: "+ jsonString);
				
				JSONObject json;
				try {
					json = new JSONObject(jsonString);
					// getString throws JSONException when cmd is absent, and that is caught below.
					// message then stays null, but the body and any remainder are still read, so
					// the stream stays aligned on frame boundaries.
					String cmd = json.getString("cmd");
					if(cmd != null) {
						message = CommandFactory.createCommandFromJson(cmd, jsonString);
						if(message != null) {
							log.v(TAG, "createCommand: " + message.getClass().getSimpleName());
						} else {
							log.e(TAG, "createCommand failed, JSON: " + jsonString);
						}
					} else {
						log.e(TAG, "paramJson error, Not found: cmd");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			
			if(mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			
			return null;
		}

		int bodyLen = 0;
		try {
			bodyLen = mInputStream.readInt();
			if (bodyLen < 0 || bodyLen > 1500) {
				log.e(TAG, "******************, bodyLen error, bodyLen: " + Utils.getHexString(bodyLen));
				log.d(TAG, "msgType: " + msgType + " ,msgLen: " + msgLen + ", paramLen: " + paramLen + ", JSON: "+ jsonString + ", bodyLen: " + bodyLen);
				log.d(TAG, "JSON: "+ Utils.getHexString(mCmdParamBuff, 0, paramLen));
				// For an out-of-range body length, whatever is already buffered is read and logged
				// for diagnosis before returning null.
				int available = mInputStream.available();
				byte[] body = new byte[available];
				int bodyLenRet = mInputStream.read(body, 0, available);
				log.e(TAG, "ERROR BODY: " + NtoH.getString(body, 0, bodyLenRet));
				return null;
			}
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			
			if(mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			
			return null;
		}
		log.v(TAG, "msgType: " + msgType + " ,msgLen: " + msgLen + ", paramLen: " + paramLen + ", JSON: "+ jsonString + ", bodyLen: " + bodyLen);
		
		if (bodyLen > 0) {
			byte[] body = new byte[bodyLen];
			try {
				mInputStream.readFully(body, 0, bodyLen);
				// The body is consumed even when no Message was created, so the next frame starts
				// at the right byte.
				if (message != null) {
					message.setBody(DataPacket.createRef(body, 0, bodyLen));
				}
			} catch (IOException e) {
				setActive(false);
				log.e(TAG, "SOCKET_ERROR: " + e);
				
				if(mChannel != null) {
					mChannel.tirggerConnectDisconnect(-1);
				}
				
				return null;
			}
		}
		
		// Skip whatever msgLen announced beyond the two length fields, param and body
		int remainLen = msgLen - 4 - paramLen - 4
				- bodyLen;
		// Example: msgLen 120, paramLen 60 and bodyLen 40 leave 120 - 4 - 60 - 4 - 40 = 12 bytes
		// to skip. A zero or negative result skips nothing.
		if (remainLen > 0) {
			log.e(TAG, "******************, MSG ERROR, remainLen: " + remainLen + ", msgLen: " + msgLen + ", cmdParamLen: " + paramLen + ", bodyLen: "
					+ bodyLen);
			try {
				mInputStream.skipBytes(remainLen);
			} catch (IOException e) {
				setActive(false);
				log.e(TAG, "SOCKET_ERROR: " + e);
				
				if(mChannel != null) {
					mChannel.tirggerConnectDisconnect(-1);
				}
				
				return null;
			}
		}
		
		// A null result here means the JSON gave no usable command. The socket stays active in
		// that case.
		return message;
	}
	
	// Unescapes nested JSON objects and arrays that arrive as quoted strings
	private String getJson(String jsonString) {
		// Example: {"cmd":"x","data":"{\"a\":1}"} becomes {"cmd":"x","data":{"a":1}} once the
		// escaped quotes are restored and the quotes around the braces are removed. The
		// replacements act on the whole text, so string values containing these character pairs
		// change too.
		jsonString = jsonString.replace("\\/", "/");
		jsonString = jsonString.replace("\\\"", "\"");
		jsonString = jsonString.replace("\"{", "{");
		jsonString = jsonString.replace("}\"", "}");
		jsonString = jsonString.replace("\"[", "[");
		jsonString = jsonString.replace("]\"", "]");
		
		return jsonString;
	}
}
