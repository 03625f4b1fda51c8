/*
 * Manages the single TCP connection to the video server and the room commands sent over it.
 * connect opens a new TcpChannel and attaches the internal connect listener, the caller's stored
 * listeners and the stored command handlers. On success a heartbeat thread starts, and it sends a
 * HeartRequest every 10 seconds. On failure or disconnect a reconnect is scheduled after 1 second
 * to the address held in MeetingInfo, unless disConnect was called. enterRoom, exitRoom, forward
 * and sendRtpRetRequest build a request from the logged-in user and MeetingInfo.RoomId, register a
 * response handler and send. The first three also arm a 5-second timeout. Commands pushed by the
 * server update MeetingInfo and the call list, then go out as events through YYDSDKHelper.
 */
package com.obvilix.robot.video.sdk;

import com.obvilix.robot.video.av.VideoParam;
import com.obvilix.robot.video.av.VideoSizePolicy;
import com.obvilix.robot.video.comm.NetType;
import com.obvilix.robot.video.comm.Size;
import com.obvilix.robot.video.comm.ThreadUtil;
import com.obvilix.robot.video.comm.Utils;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.EnterRoomRequest;
import com.obvilix.robot.video.command.EnterRoomResponse;
import com.obvilix.robot.video.command.ExitRoomRequest;
import com.obvilix.robot.video.command.ExitRoomResponse;
import com.obvilix.robot.video.command.ForwardRequest;
import com.obvilix.robot.video.command.ForwardResponse;
import com.obvilix.robot.video.command.HeartRequest;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.JoinRoomRequest;
import com.obvilix.robot.video.command.RoomUser;
import com.obvilix.robot.video.command.RtpRetRequest;
import com.obvilix.robot.video.command.RtpRetResponse;
import com.obvilix.robot.video.command.User;
import com.obvilix.robot.video.net.ConnectListener;
import com.obvilix.robot.video.net.ConnectStatus;
import com.obvilix.robot.video.net.RecvCallBacker;
import com.obvilix.robot.video.net.TcpChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 视频服务器管理
 */
public class YYDVideoServer {
	private static final String TAG = "YYDVideoServer";
	/**
	 * Milliseconds to wait for a response before the callback gets -1002 and CommandTimeout fires.
	 */
	private static final int CMD_TIMEOUT = 5000;
	/**
	 * 1000 * 1 = 1000 ms, the delay before each automatic reconnect.
	 */
	private static final int AUTO_RECONNECT_TIME = 1000 * 1;
	
	private static YYDVideoServer sInstance;

	/**
	 * Written by connect, disConnect and the internal listener. The command methods run only while
	 * it is Connected.
	 */
	private ConnectStatus mConnStatus = ConnectStatus.UnConnect;
	/**
	 * True only after disConnect. It stops the listener from scheduling reconnects; disConnect
	 * itself stops the heartbeat thread. connect resets it to false.
	 */
	private boolean mActiveDisconnect = false;// 是否活动关闭
	private TcpChannel mChannel;
	/**
	 * At most one heartbeat thread at a time. It is created on the first onSuccess and set back to
	 * null when interrupted, so it keeps running across a reconnect that does not go through
	 * disConnect.
	 */
	private Thread mHeartThread;
	private MeetingInfo mMeetingInfo;

	private ConnectListener mConnectListener;
	// The caller's connect listeners and command callbackers, given to each new channel.
	private final CopyOnWriteArrayList<ConnectListener> mConnectListeners = new CopyOnWriteArrayList<ConnectListener>();
	private final Map<Integer, RecvCallBacker> mCmdTypeCallBackers = new ConcurrentHashMap<Integer, RecvCallBacker>();
	/**
	 * Each flag is cleared before its request is sent, set by the response handler and read by the
	 * timeout task.
	 */
	private boolean receivedEnterRoomResponse;
	private boolean receivedExitRoomResponse;
	private boolean receivedForwardResponse;
	
	private YYDVideoServer() {
		mMeetingInfo = new MeetingInfo();
		mConnectListener = new ConnectListener() {
			@Override
			public void onSuccess() {
				log.i(TAG, "connect onSuccess()");
				// Connected is set here and not in connect, so the status changes only when the
				// channel reports success.
				mConnStatus = ConnectStatus.Connected;
				if (mHeartThread == null) {
					mHeartThread = new Thread(new HeartRunnable());
					mHeartThread.start();
				}
			}

			@Override
			public void onFailed(int error) {
				log.e(TAG, "connect onFailed(), error: " + error);
				mConnStatus = ConnectStatus.ConnectFailed;
				if (mActiveDisconnect) {
					if (mHeartThread != null) {
						mHeartThread.interrupt();
						mHeartThread = null;
					}
				} else {
					// The heartbeat thread is left running. It reads mChannel on each beat, so
					// once the reconnect succeeds it sends on the new channel.
					autoConnect(AUTO_RECONNECT_TIME);
				}
			}

			@Override
			public void onDisconnected(int error) {
				log.e(TAG, "connect onDisconnected(), error: " + error);
				mConnStatus = ConnectStatus.DisConnect;
				if (mActiveDisconnect) {
					if (mHeartThread != null) {
						mHeartThread.interrupt();
						mHeartThread = null;
					}
				} else {
					autoConnect(AUTO_RECONNECT_TIME);
				}
			}
		};	
	}

	public synchronized static YYDVideoServer getInstance() {
		if (sInstance == null) {
			sInstance = new YYDVideoServer();
		}
		return sInstance;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the connection if the instance is ever collected.
		disConnect();
		super.finalize();
	}

	/**
	 * 获取连接状态
	 * 
	 * @return
	 */
	public ConnectStatus getConnectStatus() {
		return mConnStatus;
	}

	/**
	 * 获取视频会议信息
	 * 
	 * @return
	 */
	public MeetingInfo getMeetingInfo() {
		return mMeetingInfo;
	}
	
	public boolean isVideoing() {
		// Becomes true on a successful enter-room response and false on a successful exit-room
		// response.
		return mMeetingInfo != null && mMeetingInfo.isAtRooming();
	}
	
	/**
	 * 设置视频编码参数
	 * 
	 * @param videoSize 视频分辨率
	 * @param fps 帧率
	 * @param bitRate 编码码率
	 */
	public void setVideoParam(Size videoSize, int fps, int bitRate) {
		// The requested size is snapped to a supported one. Frame rate and bit rate are taken from
		// the VideoParam lookup, not straight from the arguments.
		Size newSize = VideoSizePolicy.getSupportVideoSize(videoSize);
		VideoParam videoParam = VideoParam.getVideoParam(newSize.width, newSize.height, fps, bitRate);
		mMeetingInfo.setVideoParam(newSize.width, newSize.height, videoParam.FrameRate, videoParam.Bitrate);
	}
	
	public void setAudioParam(int sampleRate, int channel, int audioFormat) {
		mMeetingInfo.setAudioParam(sampleRate, channel, audioFormat);
	}
	
	public void adjustVideoSize(int width, int height) {
		Size size = new Size(width, height);
		log.d(TAG, "adjustVideoSize before: " + size);
		Size newSize = VideoSizePolicy.getSupportVideoSize(size);
		// Changes only the size; the frame rate, bit rate and audio settings in MeetingInfo are
		// kept.
		mMeetingInfo.setVideoSize(newSize.width, newSize.height);
		log.d(TAG, "adjustVideoSize after: " + newSize);
	}
	
	public void autoConnect(int delay) {
	    ThreadUtil.scheduledExecute(new Runnable() {
            public void run() {
                // Runs on ThreadUtil's scheduler. A reconnect that starts while the status is
                // Connected or Connecting returns at once.
                autoConnect();
            }
        }, delay, TimeUnit.MILLISECONDS);
	}
	
	private int autoConnect() {
	    // Uses MeetingInfo's VideoServer_TcpIp and VideoServer_TcpPort, not the arguments of an
	    // earlier connect call.
	    return connect(mMeetingInfo.VideoServer_TcpIp, mMeetingInfo.VideoServer_TcpPort);
	}
	
	/**
	 * 连接视频服务器
	 * 
	 * @param ip 服务器ip地址
	 * @param port 服务器端口
	 * @return 
	 */
	public int connect(String ip, int port){
		if (mConnStatus == ConnectStatus.Connected || mConnStatus == ConnectStatus.Connecting) {
			// Returns 0 without opening anything, the same value as a fresh successful open.
			return 0;
		}

		log.i(TAG, "connect(), ip: " + ip + ", port: " + port);
		
		NetType netType = Utils.getNetWorkType(YYDSDKHelper.getInstance().getContext());
		if (netType == NetType.NETTYPE_NONE) {
			// No listener is notified here, so no reconnect is scheduled; the caller has to call
			// connect again.
			mConnStatus = ConnectStatus.NetUnAvailable;
			log.e(TAG, "Not found Network!");
			return -1;
		}

		// Cleared so that later failures on this channel schedule reconnects again.
		mActiveDisconnect = false;
		mChannel = new TcpChannel();
		// The internal listener goes first, then every caller listener stored by
		// registerConnectListener.
		mChannel.registerConnectListener(mConnectListener);
		for (ConnectListener listener : mConnectListeners) {
			mChannel.registerConnectListener(listener);
		}
		mChannel.setRemoteIp(ip);
		mChannel.setRemotePort(port);

		// Set before open so that a connect or reconnect arriving meanwhile returns 0 instead of
		// opening a second channel.
		mConnStatus = ConnectStatus.Connecting;

		int ret = mChannel.open();
		if (ret == 0) {
			// Server-pushed command handlers belong to the channel. Each new channel gets them
			// again, and only when open succeeds; the caller's own replace them by type.
			registerVideoServerCallBackers();
			for (Map.Entry<Integer, RecvCallBacker> entry : mCmdTypeCallBackers.entrySet()) {
				mChannel.registCmdTypeCallBacker(entry.getKey(), entry.getValue());
			}
			mChannel.tirggerConnectSuccess();
		} else {
			// Reaches onFailed, which schedules another attempt 1 second later unless disConnect
			// was called. Attempts repeat while open keeps failing.
			mChannel.tirggerConnectFailed(ret);
		}
		
		return ret;
	}
	
	public void registerConnectListener(ConnectListener connectListener) {
		// Kept for every later channel too. mChannel is null before connect and after disConnect.
		mConnectListeners.addIfAbsent(connectListener);
		if (mChannel != null)
			mChannel.registerConnectListener(connectListener);
	}

	public void unRegisterConnectListener(ConnectListener connectListener) {
		mConnectListeners.remove(connectListener);
		if (mChannel != null)
			mChannel.unRegisterConnectListener(connectListener);
	}
	
	public void disConnect(CmdCallBacker callBacker) {
		log.d(TAG, "disConnect(CmdCallBacker callBacker)");
		
		disConnect();
		if (callBacker != null) {
			// Reports success right after closing, with null data; this path has no failure case.
			callBacker.onSuccess(null);
		}
	}

	public void disConnect() {
		log.d(TAG, "disConnect()");
		
		// Set first, so any failure or disconnect callback seen from now on stops the heartbeat
		// instead of reconnecting.
		mActiveDisconnect = true;
		if (mHeartThread != null) {
			mHeartThread.interrupt();
			mHeartThread = null;
		}
		if (mChannel != null) {
			// The internal listener is removed before close, so any callback the close raises does
			// not reach it; the caller's listeners stay on the channel.
			mChannel.unRegisterConnectListener(mConnectListener);
			mChannel.close();
			mChannel = null;
			// The status changes only when a channel existed.
			mConnStatus = ConnectStatus.DisConnect;
		}
	}
	
	// 注册指令回调
	public void registCmdTypeCallBacker(int type, RecvCallBacker cbRecv) {
		// Kept for every later channel too.
		mCmdTypeCallBackers.put(type, cbRecv);
		// The stored handlers live in a ConcurrentHashMap, which rejects null, so cbRecv must not
		// be null.
		if (mChannel != null)
			mChannel.registCmdTypeCallBacker(type, cbRecv);
	}

	/**
	 * Registers the four handlers for commands the server pushes. connect calls it only after open
	 * returns 0, so mChannel is set.
	 */
	private void registerVideoServerCallBackers() {
		log.d(TAG, "registerVideoServerCallBackers");
		
		// 收到加入房间请求
		mChannel.registCmdTypeCallBacker(16, new RecvCallBacker() {
			@Override
			public void onCallBack(IData data) {
				// Data of any other class under this type is ignored without a log.
				if (data instanceof JoinRoomRequest) {
					JoinRoomRequest request = (JoinRoomRequest) data;
					RoomUser user = request.getRoomUser();
					if (user != null) {
						// The user is added before the event fires, so listeners already see the
						// updated room list.
						mMeetingInfo.addRoomUser(user);
						YYDSDKHelper.getInstance().triggerEvent(Event.JoinRoomRequest, data);
						log.d(TAG, "hjf5, VideoWidth: " + request.getRoomUser().getVideoWidth()
								+", VideoHeight: " + request.getRoomUser().getVideoHeight());
					} else {
						log.e(TAG, "JoinRoomRequest user null");
					}
				}
			}
		});
		
		// 收到服务器主动发出的退出房间请求则表示有用户退出房间
		mChannel.registCmdTypeCallBacker(17, new RecvCallBacker() {
			@Override
			public void onCallBack(IData data) {
				if (data instanceof ExitRoomRequest) {
					ExitRoomRequest request = (ExitRoomRequest) data;
					// A RoomUser built from the request's role and id serves as the key for both
					// the room list and the call list.
					RoomUser user = new RoomUser(request.getRole(), request.getId());
					mMeetingInfo.removeRoomUser(user);
					YYDSDKHelper.getInstance().triggerEvent(Event.ExitRoomRequest, data);
					
					User callUser = YYDSDKHelper.getInstance().findCallUser(user);
					// Only a user found in the call list gets a CallHistory entry, stamped with
					// the current time, and is then removed from the list.
					if (callUser != null) {
					    //添加通话记录
	                    YYDSDKHelper.getInstance().addCallHistory(new CallHistory(callUser, System.currentTimeMillis()));
	                    //从呼叫列表移除
	                    YYDSDKHelper.getInstance().getCallUserList().remove(callUser);
					}
				}
			}
		});
		
		// 收到透传请求
        mChannel.registCmdTypeCallBacker(22, new RecvCallBacker() {
            @Override
            public void onCallBack(IData data) {
                if (data instanceof ForwardRequest) {
                    // Passed on as an event with no change to local state.
                    YYDSDKHelper.getInstance().triggerEvent(Event.ForwardRequest, data);
                }
            }
        });
        
        // 收到终端反馈给服务端的音频或视频包命令
        mChannel.registCmdTypeCallBacker(21, new RecvCallBacker() {
            @Override
            public void onCallBack(IData data) {
                if (data instanceof RtpRetRequest) {
                    // Passed on as an event with no change to local state.
                    YYDSDKHelper.getInstance().triggerEvent(Event.RtpRetRequest, data);
                }
            }
        });
	}
	
	 private class HeartRunnable implements Runnable {
		  /**
		   * One HeartRequest instance is reused for every beat.
		   */
		  HeartRequest heart = new HeartRequest();
		  
		  @Override
		  public void run() {
		   while (true) {
		    try {
		     // The first beat goes out 10 seconds after the thread starts. An interrupt that
		     // arrives during send sets the flag, so the next sleep throws at once and the loop
		     // ends.
		     Thread.sleep(10 * 1000);
		    } catch (InterruptedException e) {
		     e.printStackTrace();
		     break;
		    }

		    // Reads the field on each pass, so it always uses the current channel.
		    mChannel.send(heart);
		   }
		  }
		}
	 
	 /**
	  * 进入房间
	  * 
	  * @param callBacker
	  * @return
	  */
	public int enterRoom(CmdCallBacker callBacker) {
		log.d(TAG, "enterRoom()");
		// Requires a logged-in user from YYDSDKHelper.setUser. Otherwise the id lookup below throws.
		boolean opened = mChannel != null && mChannel.isOpened();
		if (opened && mConnStatus == ConnectStatus.Connected) {
			MeetingInfo info = YYDVideoServer.getInstance().getMeetingInfo();
			EnterRoomRequest request = new EnterRoomRequest();
			request.setId(YYDSDKHelper.getInstance().getUser().getId());
			// RoomId is not set here and must be in MeetingInfo beforehand.
			request.setRoomId(mMeetingInfo.RoomId);
			request.setVideoParam(info.VideoWidth, info.VideoHeight, info.FrameRate, info.BitRate);
			request.setAudioParam(info.SampleRate, info.Channel, info.AudioFormat);
			
			log.d(TAG, "hjf3, VideoWidth: " + info.VideoWidth + ", info.VideoHeight: " + info.VideoHeight );
			
			receivedEnterRoomResponse = false;
			// Registered before send so that a fast response is not missed.
			mChannel.registCmdTypeCallBacker(0x8000000F, new RecvCallBacker() {
				@Override
				public void onCallBack(IData data) {
					receivedEnterRoomResponse = true;
					EnterRoomResponse response = (EnterRoomResponse) data;
					// On 0 the UDP media address is stored, the room flag is set and the other
					// users are added. On any other value the callback gets the server's code and
					// MeetingInfo is left unchanged.
					if (response.getRet() == 0) {
						mMeetingInfo.setVideoServer_Udp(response.getVideoServer(), response.getVideoPort());
						mMeetingInfo.setAtRooming(true);
						List<RoomUser> roomUserList = response.getRoomUsers();
						for (RoomUser user : roomUserList) {
							// 不把自身添加到房间列表中
							if (user.getId() == YYDSDKHelper.getInstance().getUser().getId() 
									&& user.getRole().equalsIgnoreCase(YYDSDKHelper.getInstance().getUser().getRole())) {
								continue;
							}
							mMeetingInfo.addRoomUser(user);
							log.d(TAG, "hjf4, VideoWidth: " + user.getVideoWidth() + ", VideoHeight: " + user.getVideoHeight());
						}
						if (callBacker != null) {
							callBacker.onSuccess(data);
						}
					} else {
						if (callBacker != null) {
							callBacker.onFailed(response.getRet());
						}
					}
					// Removed once handled, so only one response is served. The EnterRoomResponse
					// event fires after the callback, whatever the result.
					mChannel.unRegistCmdTypeCallBacker(0x8000000F);
					YYDSDKHelper.getInstance().triggerEvent(Event.EnterRoomResponse, data);
				}
			});

			mChannel.send(request);

			// 5000 ms later, if no response has arrived, the callback gets -1002, the handler is
			// removed and CommandTimeout fires with 15.
			ThreadUtil.scheduledExecute(new Runnable() {
				@Override
				public void run() {
					if (!receivedEnterRoomResponse) {
						if (callBacker != null) {
							callBacker.onFailed(-1002);
						}
						if (mChannel != null)
							mChannel.unRegistCmdTypeCallBacker(0x8000000F);
						YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 15);
					}
				}
			}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
			// 0 means the request was sent, not that the room was entered; the outcome comes
			// through the callback.
			return 0;
		}

		if (callBacker != null) {
			// Not connected: the callback fails at once with -1001, CommandNotExecute fires with
			// 15 and the method returns -1.
			callBacker.onFailed(-1001);
		}

		YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 15);
		
		return -1;
	}
	 
	/**
	 * 退出房间
	 * 
	 * @param callBacker
	 * @return
	 */
	public int exitRoom(CmdCallBacker callBacker) {
		log.d(TAG, "exitRoom()");
		boolean opened = mChannel != null && mChannel.isOpened();
		if (opened && mConnStatus == ConnectStatus.Connected) {
			ExitRoomRequest request = new ExitRoomRequest();
			request.setId(YYDSDKHelper.getInstance().getUser().getId());
			request.setRoomId(mMeetingInfo.RoomId);

			receivedExitRoomResponse = false;
			mChannel.registCmdTypeCallBacker(0x80000011, new RecvCallBacker() {
				@Override
				public void onCallBack(IData data) {
					receivedExitRoomResponse = true;
					ExitRoomResponse response = (ExitRoomResponse) data;
					if (response.getRet() == 0) {
						// Only a 0 result clears the room flag.
						mMeetingInfo.setAtRooming(false);
						if (callBacker != null) {
							callBacker.onSuccess(data);
						}
					} else {
						if (callBacker != null) {
							callBacker.onFailed(response.getRet());
						}
					}
					mChannel.unRegistCmdTypeCallBacker(0x80000011);

					//记录并移除所有通话中的用户
					List<User> callList = new ArrayList<User>(YYDSDKHelper.getInstance().getCallUserList());
	                for (User user : callList) {
	                    // findCallUser returns the first equal entry, so each pass records and
	                    // removes one entry, duplicates included.
	                    User callUser = YYDSDKHelper.getInstance().findCallUser(user);
	                    if (callUser != null) {
	                        YYDSDKHelper.getInstance().addCallHistory(new CallHistory(callUser, System.currentTimeMillis()));
	                        YYDSDKHelper.getInstance().getCallUserList().remove(callUser);
	                    }
	                }
	                
					YYDSDKHelper.getInstance().triggerEvent(Event.ExitRoomResponse, data);
				}
			});

			mChannel.send(request);

			ThreadUtil.scheduledExecute(new Runnable() {
				@Override
				public void run() {
					if (!receivedExitRoomResponse) {
						if (callBacker != null) {
							callBacker.onFailed(-1002);
						}
						if (mChannel != null)
							mChannel.unRegistCmdTypeCallBacker(0x80000011);
						// Same timeout path as enterRoom, reported with 17.
						YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 17);
					}
				}
			}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
			return 0;
		}

		if (callBacker != null) {
			callBacker.onFailed(-1001);
		}

		// Reported with 17; the callback has already had -1001.
		YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 17);
		
		return -1;
	}
	
	/**
	 * 透传数据
	 * 
	 * @param body
	 * @param callBacker
	 * @return
	 */
	public int forward(DataPacket body, CmdCallBacker callBacker) {
		log.d(TAG, "forward()");

		boolean opened = mChannel != null && mChannel.isOpened();
		if (opened && mConnStatus == ConnectStatus.Connected) {
			ForwardRequest request = new ForwardRequest();
			request.setId(YYDSDKHelper.getInstance().getUser().getId());
			request.setRoomId(mMeetingInfo.RoomId);
			request.setBody(body);

			receivedForwardResponse = false;
			// This handler is not unregistered on response, so every later response of this type
			// reaches it and fires ForwardResponse. A timeout unregisters it.
			mChannel.registCmdTypeCallBacker(0x80000016, new RecvCallBacker() {
				@Override
				public void onCallBack(IData data) {
					// Set on any response, success or failure, so the timeout task stays silent.
					receivedForwardResponse = true;
					ForwardResponse response = (ForwardResponse) data;
					if (response.getRet() == 0) {
						if (callBacker != null) {
							callBacker.onSuccess(data);
						}
					} else {
						if (callBacker != null) {
							callBacker.onFailed(response.getRet());
						}
					}
					// Fires for both success and failure responses.
					YYDSDKHelper.getInstance().triggerEvent(Event.ForwardResponse, data);
				}
			});

			mChannel.send(request);

			ThreadUtil.scheduledExecute(new Runnable() {
				@Override
				public void run() {
					if (!receivedForwardResponse) {
						if (callBacker != null) {
							callBacker.onFailed(-1002);
						}
						if (mChannel != null)
							mChannel.unRegistCmdTypeCallBacker(0x80000016);
						// Reported with 22.
						YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 22);
					}
				}
			}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
			return 0;
		}

		if (callBacker != null) {
			callBacker.onFailed(-1001);
		}

		YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 22);

		return -1;
	}
	
	/**
	 * 请求服务器重传rtp音频或视频包
	 * 
	 * @param role 请求重传对端的角色
	 * @param id 请求重传对端的id
	 * @param roomId 房间id
	 * @param SSRC
	 * @param payLoad
	 * @param lastSequNo
	 * @param callBacker
	 * @return
	 */
	public int sendRtpRetRequest(String role, long id, int roomId, int SSRC, byte payLoad, short lastSequNo, CmdCallBacker callBacker) {
		int ret = -1;
		// Requires the same connection state as the other commands. No timeout is scheduled, so if
		// no response arrives the callback is never called.
		if (mChannel != null && mChannel.isOpened() && mConnStatus == ConnectStatus.Connected) {
			RtpRetRequest request = new RtpRetRequest();
			// The local user's role and id identify the requester; role and id from the arguments
			// name the peer whose packets are requested.
			request.setRole(YYDSDKHelper.getInstance().getUser().getRole());
			request.setId(YYDSDKHelper.getInstance().getUser().getId());
			request.setRetRole(role);
			request.setRetId(id);
			request.setRoomId(roomId);
			
			request.setSSRC(SSRC);
			request.setPayload(payLoad);
			request.setSequNo(lastSequNo);
			
			// This handler is not removed after a response.
			mChannel.registCmdTypeCallBacker(0x80000015, new RecvCallBacker() {
				@Override
				public void onCallBack(IData data) {
					RtpRetResponse response = (RtpRetResponse) data;
					if (response.getRet() == 0) {
						if (callBacker != null) {
							callBacker.onSuccess(data);
						}
					} else {
						if (callBacker != null) {
							callBacker.onFailed(response.getRet());
						}
					}
					YYDSDKHelper.getInstance().triggerEvent(Event.RtpRetResponse, data);
				}
			});			
			
			mChannel.send(request);
			ret = 0;
		} else {
			if (callBacker != null) {
				callBacker.onFailed(-1001);
			}

			// Reported with 21 after the callback gets -1001.
			YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 21);
		}
		// 0 when sent, -1 when not connected.
		return ret;
	}
}
