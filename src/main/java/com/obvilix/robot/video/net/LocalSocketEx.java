/*
 * Carries framed messages over an Android local socket, either by connecting to a named server
 * (ACTIVE) or by wrapping a socket accepted elsewhere (PASSIVE). open() must run first, because it
 * builds the data streams that send() and receive() use. send() writes an IData whole or, when it
 * is longer than mMaxPacketLength, as split pieces. receive() parses one frame (type byte, seven
 * reserved bytes, total length, JSON length and JSON, body length and body) and turns the JSON
 * into a Message through CommandFactory. An I/O error marks the socket inactive and, when a
 * channel is set, reports it through tirggerConnectDisconnect(-1).
 */
package com.obvilix.robot.video.net;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.obvilix.robot.video.comm.Utils;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.CommandFactory;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalSocketEx extends SocketBase
{
	private final static String TAG = "LocalSocketEx";
	/**
	 * The server name that only ACTIVE open() connects to; a LocalSocketAddress built from a bare
	 * name uses Android's abstract namespace.
	 */
	private final static String SOCKET_NAME = "com.obvilix.robot.mainservice.tcp.server";
	private DataInputStream mInputStream; 
	private DataOutputStream mOutputStream;
	private LocalSocket mSocket;
	private SocketType mSocketType;
	/**
	 * A scratch buffer kept across receive() calls so JSON sections can reuse it. Only its first
	 * cmdParamLen bytes belong to the current frame.
	 */
	private byte[] mCmdParamBuff;
	
	/**
	 * No socket exists yet; open() creates and connects it.
	 */
	public LocalSocketEx() {
		log.d(TAG, "ACTIVE LocalSocket");
		
		mSocketType = SocketType.ACTIVE;
	}
	
	/**
	 * Wraps an already connected socket, so open() only has to build the streams.
	 */
	public LocalSocketEx(LocalSocket socket) {
		log.d(TAG, "PASSIVE LocalSocket");
		
		mSocket = socket;
		
		mSocketType = SocketType.PASSIVE;
	}

	/**
	 * This is an ordinary method, not an override of Object.finalize, so it only runs when called;
	 * it just delegates to close().
	 */
	public void finialize() {
		close();
	}
	
	@Override
	public int open() 
	{
		log.d(TAG, "open()");
		
		int nRet = 0;
		
		if (isOpened() == false) {
			
			if (mSocketType == SocketType.ACTIVE) {
				try {
					mSocket = new LocalSocket();
					mSocket.connect(new LocalSocketAddress(SOCKET_NAME));
					setOpened(true);
				} catch (IOException e) {
					nRet = -1;
					log.e(TAG, "LocalSocket connect exception: " + e);
					setOpened(false);
					// The socket that failed to connect is closed, so its descriptor is not kept.
					try {
						mSocket.close();
					} catch (IOException ce) {
						log.e(TAG, "LocalSocketEx close exception: " + ce);
					}
				}
			}
			
			// Reached directly for PASSIVE, and for ACTIVE only after connect succeeded.
			if (nRet == 0) {
				try {
					mInputStream = new DataInputStream(mSocket.getInputStream());
					mOutputStream = new DataOutputStream(mSocket.getOutputStream());
					setOpened(true);
				} catch (IOException e) {
					nRet = -1;
					log.e(TAG, "LocalSocket socket exception: " + e);
					setOpened(false);
				}
			}
		}
		
		return nRet;
    }
	
	@Override
	public void close()
	{
		log.d(TAG, "close()");
		
		 // The isOpened guard makes repeat calls do nothing, and the flag is cleared before any
		 // close is tried.
		 if (isOpened()) {
			 setOpened(false);
			 try {
				 if (mSocket != null) {
					 mSocket.close();
					 mSocket = null;
				 }
				 
				 if (mInputStream != null) {
					 mInputStream.close();
					 mInputStream = null;
				 }
				 
				 if (mOutputStream != null) {
					 mOutputStream.close();
					 mOutputStream = null;
				 }
			
			} catch (IOException e) {
				log.e(TAG, "LocalSocketEx close exception: " + e);
			}
		 }
	}
	
	@Override
    public int send(byte[] msg, int nOffset, int length)
	{
		try {
			mOutputStream.write(msg, nOffset, length);
			
			log.v(TAG, "send len: " + length);
			log.v(TAG, "send data: " + Utils.getHexString(msg, nOffset, length));
			
		} catch (IOException e) {
			setActive(false);
			length = -1;
			log.e(TAG, "send error: " + e);
		}
		
		return length;
	}
	
	@Override
	public int send(IData data) 
	{
		int nRet = -1;
		
		// Data within the limit goes out in one write; a Message is encoded first so that getData
		// returns its current bytes.
		if (data.getLength() <= mMaxPacketLength) 
		{
			if (data instanceof Message ) {
				((Message)data).encode();
			}
			
			if (isActive()) {
				nRet = send(data.getData(), data.getOffset(), data.getLength());
			} else {
				log.e(TAG, "socket closed!");
			}
		} else {
			// Oversized data is sent piece by piece. The result is that of the last piece, or -1
			// if the socket goes inactive partway, after earlier pieces have already been written.
			if (data instanceof Message)  // message 
			{
				Message message = (Message) data;
				
				for (Message msg : message.split(mMaxPacketLength)) {
					msg.encode();
					
					if (isActive()) {
						nRet = send(msg.getData(), msg.getOffset(), msg.getLength());
					} else {
						log.e(TAG, "socket closed!");
						return -1;
					}
				}
			}
			else /// Data packet 
			{
				// Any IData that is not a Message is cast to DataPacket here, and pieces are
				// written without encoding.
				DataPacket packet = (DataPacket)data;
				
				for (DataPacket temp : packet.split(mMaxPacketLength)) {
					
					if (isActive()) {
						nRet = send(temp.getData(), temp.getOffset(), temp.getLength());
					} else {
						log.e(TAG, "socket closed!");
						return -1;
					}
				}
			}
		}
		
		return nRet;
	}
	
	
	@Override
	public IData receive() 
	{
		log.v(TAG, "receive()");
		
		Message message = null;
		String paramJson = null;
		
		int msgLen = -1;
		
		byte msgType = -1;
		
		try {
			// 读取消息类型
			msgType = mInputStream.readByte();
			log.d(TAG, "msgType: " + msgType);

			// A wrong type byte returns null after consuming only that byte, and the socket stays
			// active, so the next call reads on from there.
			if (msgType != Message.TYPE_MESSAGE) 
			{
				log.e(TAG, "msgType error, msgType: " + msgType);
				return null;
			}
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			if (mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			return null;
		}
		
		try {
			// 跳过保留字节
			mInputStream.skipBytes(7);
			log.d(TAG, "skipBytes: " + 7);
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			if (mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			return null;
		}
		
		try {
			// 读取消息长度
			msgLen = mInputStream.readInt();
			log.d(TAG, "msgLen: " + msgLen);
			// A zero or negative total length returns null, leaving the rest of the frame unread.
			if (msgLen <= 0) 
			{
				log.e(TAG, "msgLen error, msgLen: " + Utils.getHexString(msgLen));
				return null;
			}
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			if (mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			return null;
		}
		
		int cmdParamLen = -1;
		
		// Json 数据长度
		try {
			cmdParamLen = mInputStream.readInt();
			log.d(TAG, "paramLen: " + cmdParamLen);
			// Zero is allowed: no command is built, but the body is still read so the stream stays
			// aligned, and receive() returns null.
			if (cmdParamLen < 0) 
			{
				log.e(TAG, "paramLen error, paramLen: " + Utils.getHexString(cmdParamLen));
				return null;
			}
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			if (mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			return null;
		}
		
		if (cmdParamLen > 0) 
		{
			// 解析命令参数(Json)
			try {
				// Example: with a 300-byte buffer, a 120-byte JSON reuses its first 120 bytes,
				// while a 500-byte JSON replaces it with a new 500-byte array from readBytes.
				if (mCmdParamBuff == null || mCmdParamBuff.length < cmdParamLen)
				{
					mCmdParamBuff = readBytes(cmdParamLen);
				}
				else
				{
					mInputStream.readFully(mCmdParamBuff, 0, cmdParamLen );
				}
				// Only the first cmdParamLen bytes are decoded as UTF-8; getJson then strips the
				// escaping.
				paramJson = getJson(NtoH.getString(mCmdParamBuff, 0, cmdParamLen));
				log.d(TAG, "JSON: " + paramJson);
				
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(paramJson);
				
					// JSONObject.getString throws JSONException when "cmd" is absent. That is
					// caught below, leaving message null while the body is still read.
					String cmd = jsonObject.getString("cmd");
					if (cmd != null) 
					{
						// The factory may return null; the frame is still consumed, and null is
						// returned at the end.
						message = CommandFactory.createCommandFromJson(cmd, paramJson);
						if (message != null) {
							log.d(TAG, "createCommand: " + message.getClass().getSimpleName());
						} 
					} else {
						log.e(TAG, "paramJson error, Not found: cmd");
					}
					
			    } catch (JSONException e) {
					e.printStackTrace();
				}	
				
			} catch (IOException e) {
				setActive(false);
				log.e(TAG, "SOCKET_ERROR: " + e);
				if (mChannel != null) {
					mChannel.tirggerConnectDisconnect(-1);
				}
				return null;
			}
		}
		
		//// Data packet 
		
		int bodyLen = -1;
		
		// Data packet 数据长度
		try {
			bodyLen = mInputStream.readInt();
			// A negative body length is only logged. No body is read, and in remainLen it adds its
			// magnitude, so those bytes are skipped instead.
			if (bodyLen < 0) 
			{
				log.e(TAG, "bodyLen error, bodyLen: " + Utils.getHexString(bodyLen));
			}
		} catch (IOException e) {
			setActive(false);
			log.e(TAG, "SOCKET_ERROR: " + e);
			if (mChannel != null) {
				mChannel.tirggerConnectDisconnect(-1);
			}
			return null;
		}
		
		log.v(TAG, "msgType: " + msgType + " ,msgLen: " + msgLen + 
				", paramLen: " + cmdParamLen + ", JSON: " + paramJson + 
				", bodyLen: " + bodyLen);
		
		// The body is read into a new exact-size array and attached only when a command was built;
		// otherwise it is read and dropped to keep the stream aligned.
		if (bodyLen > 0) 
		{
			byte[] body;
			// Data packet
			try {
				body = readBytes(bodyLen);
				log.d(TAG, "body: " + Utils.getHexString(body));
				
				if (message != null) {
					message.setBody(DataPacket.createRef(body, 0, body.length));
				}
				
			} catch (IOException e) {
				setActive(false);
				log.e(TAG, "SOCKET_ERROR: " + e);
				if (mChannel != null) {
					mChannel.tirggerConnectDisconnect(-1);
				}
				return null;
			}
		}
		
		// msgLen covers both length ints and both payloads. Any surplus is skipped.
		int remainLen = msgLen - 4 - cmdParamLen - 4 - bodyLen;
		
		// A negative remainLen, where the sections exceed msgLen, skips nothing.
		if (remainLen > 0) {
			
			log.e(TAG, "MSG ERROR, remainLen: " + remainLen + ", msgLen: " + msgLen + ", cmdParamLen: " + cmdParamLen +
					", bodyLen: " + bodyLen);
			
			try {
				mInputStream.skipBytes(remainLen);
			} catch (IOException e) {
				setActive(false);
				log.e(TAG, "SOCKET_ERROR: " + e);
				if (mChannel != null) {
					mChannel.tirggerConnectDisconnect(-1);
				}
				return null;
			}
		}
		
		return message;
	}
	
	/**
	 * Reads exactly len bytes in chunks of at most 8192 and throws EOFException if the stream ends
	 * first.
	 */
	private byte[] readBytes(int len) throws IOException
	{
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remain = len;
		// read() may return fewer bytes than asked, so the loop repeats until remain reaches zero;
		// a len of 0 returns an empty array.
		while (remain > 0) {
			int n = mInputStream.read(chunk, 0, Math.min(remain, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remain -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Undoes escaped "/" and quotes and unquotes nested objects and arrays. The same replacements also apply inside
	 * ordinary string values.
	 */
	private String getJson(String src) 
	{
		src = src.replace("\\/", "/");
		src = src.replace("\\\"", "\"");
		// Example: {"a":"{\"b\":1}"} becomes {"a":"{"b":1}"} after the quote step, then
		// {"a":{"b":1}"} and finally {"a":{"b":1}}.
		src = src.replace("\"{", "{");
		src = src.replace("}\"", "}");
		src = src.replace("\"[", "[");
		src = src.replace("]\"", "]");
		
		return src;
	}
}
