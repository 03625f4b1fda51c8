/*
 * Owns one ISocket and, depending on the enable flags, a send thread that queues outgoing IData
 * and a receive thread. Set the socket, addresses and flags before open(). open() builds fresh
 * threads every time, and close() stops them and closes the socket. The tirgger methods fan out to
 * every registered ConnectListener on the calling thread, and the callbacker maps route received
 * data by command type.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A socket with its send and receive threads. The channel keeps the local and remote addresses
 * (the socket's address methods read them from here). Received commands go to the callbacker
 * registered for their command type; data that is not a command goes to the one of type 0.
 */
public class Channel {
	private static final String TAG = "Channel";

	/**
	 * Protected so that subclasses can supply the socket. open() passes it to both threads, so it
	 * must be set before open.
	 */
	protected ISocket mSocket;
	private volatile ISendThread mSendThread;
	private volatile IRecvThread mRecvThread;
	/**
	 * Read only in open(), so a change takes effect at the next open.
	 */
	private boolean mEnableSend = true;
	private boolean mEnableRecv = true;

	private String mLocalIp;
	private int mLocalPort;
	private String mRemoteIp;
	private int mRemotePort;

	/**
	 * Copy-on-write lets the trigger loops iterate while listeners are added or removed, with no
	 * locking.
	 */
	private List<ConnectListener> mConnectListeners = new CopyOnWriteArrayList<ConnectListener>();
	/**
	 * One callbacker per command type; registering the same type again replaces the earlier one.
	 */
	protected Map<Integer, RecvCallBacker> mCmdTypeCallBackers = new ConcurrentHashMap<Integer, RecvCallBacker>();
	/**
	 * Only stored and removed here; getRecvCallBacker never consults this map.
	 */
	protected Map<RtpIdent, RecvCallBacker> mRtpCallBackers = new ConcurrentHashMap<RtpIdent, RecvCallBacker>();

	public ISocket getSocket() {
		return mSocket;
	}

	public void setSocket(ISocket socket) {
		mSocket = socket;
	}

	public String getLocalIp() {
		return mLocalIp;
	}

	public void setLocalIp(String localIp) {
		mLocalIp = localIp;
	}

	public int getLocalPort() {
		return mLocalPort;
	}

	public void setLocalPort(int localPort) {
		mLocalPort = localPort;
	}

	public String getRemoteIp() {
		return mRemoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		mRemoteIp = remoteIp;
	}

	public int getRemotePort() {
		return mRemotePort;
	}

	public void setRemotePort(int remotePort) {
		mRemotePort = remotePort;
	}

	public void enableSend(boolean enable) {
		mEnableSend = enable;
	}

	public void enableRecv(boolean enable) {
		mEnableRecv = enable;
	}

	/**
	 * Hooks that subclasses override to use other thread types. open() calls them with this
	 * channel and the current socket.
	 */
	public ISendThread createSendThread(Channel channel, ISocket socket) {
		return new SendThread(channel, socket);
	}

	public IRecvThread createRecvThread(Channel channel, ISocket socket) {
		return new RecvThread(channel, socket);
	}

	public ISendThread getSendThread() {
		return mSendThread;
	}

	public IRecvThread getRecvThread() {
		return mRecvThread;
	}

	/**
	 * Opens the socket and starts the enabled threads; 0 on success. A channel whose socket has
	 * failed is closed first, so open() also reconnects.
	 */
	public int open() {
		// An active socket short-circuits, so a second open() keeps the running threads.
		if (isOpened()) {
			return 0;
		}
		// Stops any leftover threads and closes the socket before new ones are built, so repeated
		// opens never leave two sets of threads.
		close();

		int ret = 0;
		if (mEnableSend) {
			mSendThread = createSendThread(this, mSocket);
			// A non-zero status from start() means failure, and the receive thread is then never
			// created.
			ret = mSendThread.start();
		}
		if (ret == 0 && mEnableRecv) {
			mRecvThread = createRecvThread(this, mSocket);
			ret = mRecvThread.start();
		}
		// Only when both threads are disabled does open() call mSocket.open() itself.
		if (ret == 0 && !mEnableSend && !mEnableRecv) {
			ret = mSocket.open();
		}
		// Any failure tears down whatever did start, leaving the channel as it is after close().
		if (ret != 0) {
			log.e(TAG, "open failed: " + ret);
			close();
		}
		return ret;
	}

	/**
	 * Stops and clears both thread fields, then closes the socket but keeps the reference, so the
	 * next open() reuses the same socket object.
	 */
	public void close() {
		if (mSendThread != null) {
			mSendThread.stop();
			mSendThread = null;
		}
		if (mRecvThread != null) {
			mRecvThread.stop();
			mRecvThread = null;
		}
		if (mSocket != null) {
			mSocket.close();
		}
	}

	public boolean isOpened() {
		// The open state comes from the socket's isActive, not from whether threads exist.
		return mSocket != null && mSocket.isActive();
	}

	/**
	 * Queues data on the send thread, or sends it at once when sending has no thread.
	 */
	public void send(IData data) {
		// The volatile field is read once so that a concurrent close() cannot null it between the
		// check and the call.
		ISendThread sendThread = mSendThread;
		if (sendThread != null) {
			sendThread.add(data);
		} else if (mSocket != null) {
			// Without a send thread, the socket's send runs on the caller's thread; with no socket
			// either, the data is dropped without notice.
			mSocket.send(data);
		}
	}

	public void registerConnectListener(ConnectListener listener) {
		// Null and duplicate listeners are ignored, so each listener is notified once per event.
		if (listener != null && !mConnectListeners.contains(listener)) {
			mConnectListeners.add(listener);
		}
	}

	public void unRegisterConnectListener(ConnectListener listener) {
		mConnectListeners.remove(listener);
	}

	public void tirggerConnectSuccess() {
		// Listeners run in registration order on whichever thread calls the trigger.
		for (ConnectListener listener : mConnectListeners) {
			listener.onSuccess();
		}
	}

	public void tirggerConnectFailed(int error) {
		for (ConnectListener listener : mConnectListeners) {
			listener.onFailed(error);
		}
	}

	public void tirggerConnectDisconnect(int error) {
		for (ConnectListener listener : mConnectListeners) {
			listener.onDisconnected(error);
		}
	}

	public void registCmdTypeCallBacker(int cmdType, RecvCallBacker callBacker) {
		// cmdType comes from Message.getCmdType, e.g. 0x8000000F for the enter-room response; type
		// 0 catches data that is not a command.
		mCmdTypeCallBackers.put(cmdType, callBacker);
	}

	public void unRegistCmdTypeCallBacker(int cmdType) {
		mCmdTypeCallBackers.remove(cmdType);
	}

	public void registRtpCallBacker(RtpIdent ident, RecvCallBacker callBacker) {
		mRtpCallBackers.put(ident, callBacker);
	}

	public void unRegistRtpCallBacker(RtpIdent ident) {
		mRtpCallBackers.remove(ident);
	}

	public RecvCallBacker getRecvCallBacker(IData data) {
		// Raw data and messages whose class is outside the command table both map to type 0. The
		// result is null when no callbacker is registered for the type.
		int cmdType = data instanceof Message ? ((Message) data).getCmdType() : 0;
		return mCmdTypeCallBackers.get(cmdType);
	}
}
