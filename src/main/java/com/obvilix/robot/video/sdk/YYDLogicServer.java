/*
 * Runs the client side of a logic server session: one shared instance owns a network channel,
 * connects it, logs in, sends friend and meeting commands, and passes responses and peer requests
 * to the SDK helper and the video server. The internal connect listener reacts to connect results:
 * on success it marks the state Connected and logs in with the saved credentials, and on failure
 * or disconnect it schedules a new connect after AUTO_RECONNECT_TIME unless disConnect was called.
 * Each command method refuses with -1001 when the channel is missing or closed, registers a
 * one-shot callback for its response type, sends, and schedules a CMD_TIMEOUT check that reports
 * -1002 if no response arrived. A successful login also registers handlers for invites, cancels
 * and replies from peers, and these may connect the video server and enter a room.
 */
package com.obvilix.robot.video.sdk;

import com.obvilix.robot.video.comm.NetType;
import com.obvilix.robot.video.comm.ThreadUtil;
import com.obvilix.robot.video.comm.Utils;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.FriendAddRequest;
import com.obvilix.robot.video.command.FriendAddResponse;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.LoginRequest;
import com.obvilix.robot.video.command.LoginResponse;
import com.obvilix.robot.video.command.MeetingInviteCancelRequest;
import com.obvilix.robot.video.command.MeetingInviteCancelResponse;
import com.obvilix.robot.video.command.MeetingInviteRequest;
import com.obvilix.robot.video.command.MeetingInviteResponse;
import com.obvilix.robot.video.command.MeetingReplyRequest;
import com.obvilix.robot.video.command.MeetingReplyResponse;
import com.obvilix.robot.video.command.User;
import com.obvilix.robot.video.net.Channel;
import com.obvilix.robot.video.net.ConnectListener;
import com.obvilix.robot.video.net.ConnectStatus;
import com.obvilix.robot.video.net.LocalChannel;
import com.obvilix.robot.video.net.RecvCallBacker;
import com.obvilix.robot.video.net.TcpChannel;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class YYDLogicServer {
	private static final String TAG = "YYDLogicServer";

	/**
	 * Created on the first getInstance call and kept for the life of the process; the connect
	 * listener also reaches the instance through getInstance to log in.
	 */
	private static YYDLogicServer sInstance =  null;

	// 延时
	private static final int CMD_TIMEOUT = 5*1000; // 单位：毫秒
	/**
	 * Delay before each reconnect attempt, so a server that keeps refusing is retried once every
	 * 5000 ms until a connect succeeds or disConnect is called.
	 */
	private static final int AUTO_RECONNECT_TIME = 5*1000; // 单位：毫秒
	
	// 连接状态
	private ConnectStatus mConnStatus = ConnectStatus.UnConnect;

	// 登录状态
	private LoginStatus mLoginStatus = LoginStatus.UnLogin;
	
	// 网络通道
	private Channel mChannel = null;
	
	// 是否主动断开
	private boolean mActiveDisconnect = false;
	
	/**
	 * Synchronized so two threads calling it at the same time cannot each build an instance and
	 * its channel.
	 */
	public static synchronized YYDLogicServer getInstance() {
		if (sInstance == null) {
			sInstance = new YYDLogicServer();
		}
		return sInstance;
	}
	
	/**
	 * Closes the channel and stops reconnects if the instance is ever collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		disConnect();
		super.finalize();
	}
	
	/**
	 * The channel type is fixed here. A server address equal to "localserver" (ignoring case)
	 * selects LocalChannel, and changing the option later does not switch it until connect makes
	 * a new channel after disConnect.
	 */
	private YYDLogicServer() {
		// 是否使用本地服务器通道
		if (YYDSDKHelper.getInstance().getOption().getServerAddress().equalsIgnoreCase("localserver")) {
			// The channel picked here receives the internal listener on the next line, which
			// drives the reconnect and auto-login logic.
			mChannel = new LocalChannel();
		} else {
			mChannel = new TcpChannel();
		}
		mChannel.registerConnectListener(mConnectListener);
	}
	
	/**
	 * 获得当前连接状态
	 * @return 连接状态
	 */
	public ConnectStatus getConnectStatus() {
		return mConnStatus;
	}
	
	/**
	 * 获得当前登录状态
	 * @return 登录状态
	 */
	public LoginStatus getLoginStatus() {
		return mLoginStatus;
	}
	
	/**
	 * 注册服器连接监听
	 * @param listener 回调接口
	 */
	public void registerConnectListener(ConnectListener listener) {
		// Listeners attach to the channel that exists now. A channel built later by connect, after
		// disConnect, gets only the internal listener, so outside listeners must be registered
		// again.
		mChannel.registerConnectListener(listener);
	}
	
	/**
	 * 注销服器连接监听
	 * @param listener 回调接口
	 */
	public void unRegisterConnectListener(ConnectListener listener) {
		mChannel.unRegisterConnectListener(listener);
	}
	
	/**
	 * 延时连接服务器
	 * @param delay 延时，单位：毫秒
	 */
	public void autoConnect(int delay) {
		// A reconnect scheduled before disConnect does not run, as disConnect drops its channel.
		final Channel channel = mChannel;
		ThreadUtil.scheduledExecute(new Runnable() {
			public void run() {
				if (channel == mChannel) {
					// Reconnects use the address and port from the SDK options, not the ones
					// passed to the last connect call.
					autoConnect();
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}
	
	private int autoConnect() {
		return connect(YYDSDKHelper.getInstance().getOption().getServerAddress(), YYDSDKHelper.getInstance().getOption().getServerPort());
	}

	/**
	 * 连接服务器
	 * @param address IP/Domain
	 * @param port 端口号
	 * @return >=0 正常， <0 错误
	 */
	public int connect(String address, int port) {
		// A second call while a connect is running or done returns 0 without touching the channel,
		// so callers cannot tell it apart from a fresh successful open.
		if (mConnStatus == ConnectStatus.Connected || mConnStatus == ConnectStatus.Connecting) {
			return 0;
		}
		
		log.i(TAG, "connect(), address: "+address);
		// disConnect dropped the channel; a new one is made from the options as in the constructor.
		if (mChannel == null) {
			mChannel = YYDSDKHelper.getInstance().getOption().getServerAddress().equalsIgnoreCase("localserver") ? new LocalChannel() : new TcpChannel();
			mChannel.registerConnectListener(mConnectListener);
		}
		mActiveDisconnect = false;
		// The remote address is set on every call, so the same channel object can be reopened
		// against a different server.
		mChannel.setRemoteIp(address);
		mChannel.setRemotePort(port);
		
		// With no network the channel is not opened; -1001 goes to the channel's failure trigger
		// and the method returns -1 instead of an open result.
		if (Utils.getNetWorkType(YYDSDKHelper.getInstance().getContext()) == NetType.NETTYPE_NONE) {
			mConnStatus = ConnectStatus.NetUnAvailable;
			log.e(TAG, "Not found Network!");
			mChannel.tirggerConnectFailed(-1001);
			return -1;
		}
		
		// Connecting is set before open so a nested or concurrent connect returns early at the
		// check above. The state becomes Connected only in the listener's onSuccess.
		mConnStatus = ConnectStatus.Connecting;

		// A return of 0 means open succeeded and is passed to the success trigger; any other value
		// goes unchanged to the failure trigger and back to the caller.
		int ret = mChannel.open();
		if (ret == 0) {
			mChannel.tirggerConnectSuccess();
		} else {
			mChannel.tirggerConnectFailed(ret);
		}

		return ret;
	}

	/**
	 * 断开服务器
	 */
	public void disConnect() {
		log.d(TAG, "disConnect()");
		// Set before close so the listener does not schedule a reconnect. After this mChannel is
		// null until the next connect, and login and the other commands return -1.
		mActiveDisconnect = true;
		if (mChannel != null) {
			mChannel.unRegisterConnectListener(mConnectListener);
			mChannel.close();
			mChannel = null;
			// The channel is closed before the state is set. If mChannel was already null, the
			// status is left unchanged.
			mConnStatus = ConnectStatus.DisConnect;
		}
	}
	
	/**
	 * auto login
	 */
	public void autoLogin() {
		// Uses the saved id and password with no callback, so the result is only visible through
		// the LoginResponse, CommandTimeout or CommandNotExecute events.
		login(YYDSDKHelper.getInstance().getOption().getLogInId(), YYDSDKHelper.getInstance().getOption().getLogInPassword(), null);
	}
	
	/**
	 * 登录服务器
	 * @param rid 用户id
	 * @return 0 已发送， -1 未执行
	 */
	public int login(final long rid, final String password, final CmdCallBacker callBacker) {
		log.d(TAG, "login(), role: "+YYDSDKHelper.getInstance().getRole()+", id: "+rid);
		
		// Fails at once with -1001 and event code 2 when disConnect has cleared the channel or it
		// is not open; nothing is sent and no timeout is scheduled.
		if (mChannel == null || !mChannel.isOpened()) {
			log.e(TAG, "login no execute.");
			if (callBacker != null) {
				callBacker.onFailed(-1001);
			}
			YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 2);
			return -1;
		}

		LoginRequest req = new LoginRequest();
		req.setCmdName("/localserver/login");
		req.setSource("video");
		req.setRole(YYDSDKHelper.getInstance().getRole());
		// The password parameter is not put in the request; it is only stored by saveLoginStatus
		// after a successful response.
		req.setId(rid);

		// Cleared before sending; the timeout task reads it CMD_TIMEOUT later.
		receivedLoginResponse = false;
		
		// Each response type here is the command number with the top bit set: 0x80000002 is
		// 0x80000000 plus 2, the number passed with CommandNotExecute and CommandTimeout for
		// login. The same pattern gives 23, 11, 12 and 14 below.
		mChannel.registCmdTypeCallBacker(0x80000002, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				receivedLoginResponse = true;
				
				LoginResponse res = (LoginResponse)d;
				if (res.getRet() == 0) {
					mLoginStatus = LoginStatus.LoginSuccess;
					long rid = res.getId();
					log.i(TAG, "login success, rid: "+rid+", name: "+res.getUserName());
					User user = new User(YYDSDKHelper.getInstance().getRole(), rid, res.getUserName());
					YYDSDKHelper.getInstance().setUser(user);
					// Stores the id returned by the server, which may differ from the requested
					// rid, together with the password used for this call.
					YYDSDKHelper.getInstance().getOption().saveLoginStatus(true, rid, password);
					
					// The peer request handlers are registered only after a successful login, so
					// invites arriving before that have no handler in this class.
					registerRequestCallBackers();
					
					if (callBacker != null) {
						callBacker.onSuccess(user);
					}
				} else {
					mLoginStatus = LoginStatus.LoginFailed;
					log.e(TAG, "login failed.");
					
					if (callBacker != null) {
						callBacker.onFailed(res.getRet());
					}
				}
				
				// Removed after the first response so a later login can register its own callback
				// for the same type.
				mChannel.unRegistCmdTypeCallBacker(0x80000002);
				YYDSDKHelper.getInstance().triggerEvent(Event.LoginResponse, d);
			}
		});
		
		mChannel.send(req);
		
		// If no login response arrives within CMD_TIMEOUT, the login fails with -1002.
		ThreadUtil.scheduledExecute(new Runnable() {
			@Override
			public void run() {
				// Reads the flag 5000 ms after sending; a response that arrives later still runs
				// the callback above after onFailed(-1002) has already been delivered.
				if (!receivedLoginResponse) {
					mLoginStatus = LoginStatus.LoginFailed;
					log.e(TAG, "login timeout.");
					if (callBacker != null) {
						callBacker.onFailed(-1002);
					}
					// disConnect may have set mChannel to null during the wait.
					if (mChannel != null)
						mChannel.unRegistCmdTypeCallBacker(0x80000002);
					YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 2);
				}
			}
		}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
		
		return 0;
	}
	
	/**
	 * register command callbackers.
	 * @param cmdType cmd type.
	 * @param backer callback.
	 */
	public void registCmdTypeCallBacker(int cmdType, RecvCallBacker backer) {
		mChannel.registCmdTypeCallBacker(cmdType, backer);
	}
	
	/**
	 * register request command callbackers.
	 */
	private void registerRequestCallBackers() {
		// Type 11 carries an invite from a peer. The inviter becomes the originator, the current
		// user the invitee, and the peer's video and audio settings are copied into the shared
		// meeting info before listeners are told.
		mChannel.registCmdTypeCallBacker(11, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				if (d instanceof MeetingInviteRequest) {
					MeetingInviteRequest req = (MeetingInviteRequest)d;
					
					YYDVideoServer.getInstance().getMeetingInfo().setOriginator(new User(req.getRole(), req.getId(), req.getUserName()), YYDSDKHelper.getInstance().getUser());
					
					YYDVideoServer.getInstance().getMeetingInfo().setVideoParam(req.getVideoWidth(), req.getVideoHeight(), req.getFrameRate(), req.getBitRate());
					YYDVideoServer.getInstance().getMeetingInfo().setAudioParam(req.getSampleRate(), req.getChannel(), req.getAudioFormat());
					
					log.d(TAG, "mzq2, req: "+req);
					
					YYDSDKHelper.getInstance().triggerEvent(Event.MeetingInviteRequest, req);
					
					// The friend check makes sure an unknown inviter is added only once; addFriend
					// runs with no callback, so its outcome appears only as events.
					if (!existFriend(req.getRole(), req.getId()))
						addFriend(req.getRole(), req.getId(), null);
					
					YYDSDKHelper.getInstance().addCallUser(new User(req.getRole(), req.getId(), req.getUserName()));
				}
			}
		});
		
		// Type 12 carries a peer's cancel of its invite; it is only passed on as an event.
		mChannel.registCmdTypeCallBacker(12, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				if (d instanceof MeetingInviteCancelRequest) {
					YYDSDKHelper.getInstance().triggerEvent(Event.MeetingInviteCancelRequest, d);
				}
			}
		});
		
		mChannel.registCmdTypeCallBacker(14, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				if (d instanceof MeetingReplyRequest) {
					MeetingReplyRequest req = (MeetingReplyRequest)d;
					// An answer of 1 means the peer agreed, matching the byte meetingReply sends.
					// A decline skips the room entry and friend steps and only raises the event.
					if ( req.getAnswer() == 1 ) {
						// When no room has been entered yet, this side connects to the video
						// server and enters the room, using the address stored from the earlier
						// invite response.
						if (!YYDVideoServer.getInstance().getMeetingInfo().isAtRooming()) {
							// 连接视频服务器
							if (YYDVideoServer.getInstance().connect(YYDVideoServer.getInstance().getMeetingInfo().VideoServer_TcpIp, YYDVideoServer.getInstance().getMeetingInfo().VideoServer_TcpPort) == 0) {
								// 进入房间
								YYDVideoServer.getInstance().enterRoom(null);
							} else {
								log.e(TAG, "Failed connect to video server.");
							}
						}
						
						if (!existFriend(req.getRole(), req.getId()))
							addFriend(req.getRole(), req.getId(), null);
						
						YYDSDKHelper.getInstance().addCallUser(new User(req.getRole(), req.getId(), req.getNickName()));
					}
					
					YYDSDKHelper.getInstance().triggerEvent(Event.MeetingReplyRequest, d);
				}
			}
		});
	}
	
	/**
	 * 添加好友
	 * @param numberType 号码类型
	 * @param number 号码
	 * @return 0 已发送， -1 未执行
	 */
	public int addFriend(final String numberType, final long number, final CmdCallBacker callBacker) {
		log.d(TAG, "addFriend, numberType: "+numberType+", number: "+number);
		
		if (mChannel == null || !mChannel.isOpened()) {
			log.e(TAG, "LogicServer not open");
			if (callBacker != null) {
				callBacker.onFailed(-1001);
			}
			YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 23);
			return -1;
		}
		
		FriendAddRequest req = new FriendAddRequest();
		// Sender role and id come from the logged-in user, so this needs a user set by a
		// successful login.
		req.setRole(YYDSDKHelper.getInstance().getUser().getRole());
		req.setId(YYDSDKHelper.getInstance().getUser().getId());
		req.setNumberType(numberType);
		req.setNumber(number);

		receivedAddFriendResponse = false;
		
		mChannel.registCmdTypeCallBacker(0x80000017, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				receivedAddFriendResponse = true;
				
				FriendAddResponse res = (FriendAddResponse)d;
				if (res.getRet() == 0) {
					// The friend is saved locally with a null name, and only when the server
					// returns 0.
					FriendProvider.insert(YYDSDKHelper.getInstance().getContext(), new User(numberType, number, null));
					if (callBacker != null) {
						callBacker.onSuccess(d);
					}
				} else {
					if (callBacker != null) {
						callBacker.onFailed(res.getRet());
					}
				}
				
				mChannel.unRegistCmdTypeCallBacker(0x80000017);
				YYDSDKHelper.getInstance().triggerEvent(Event.FriendAddResponse, d);
			}
		});
		
		mChannel.send(req);
		
		ThreadUtil.scheduledExecute(new Runnable() {
			@Override
			public void run() {
				if (!receivedAddFriendResponse) {
					if (callBacker != null) {
						callBacker.onFailed(-1002);
					}
					if (mChannel != null)
						mChannel.unRegistCmdTypeCallBacker(0x80000017);
					YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 23);
				}
			}
		}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
		
		return 0;
	}
	
	/**
	 * 会议邀请
	 * @param meetingName 会议名称
	 * @param numberType 号码类型
	 * @param number 号码
	 * @param withVideo 是否带视频
	 * @param withAudio 是否带音频
	 * @return 0 已发送， -1 未执行
	 */
	public int meetingInvite(String meetingName, final String numberType, final long number, boolean withVideo, boolean withAudio, final CmdCallBacker callBacker) {
		if (mChannel == null || !mChannel.isOpened()) {
			log.e(TAG, "LogicServer not open");
			if (callBacker != null) {
				callBacker.onFailed(-1001);
			}
			YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 11);
			return -1;
		}
		
		MeetingInfo meetingInfo = YYDVideoServer.getInstance().getMeetingInfo();
		
		MeetingInviteRequest req = new MeetingInviteRequest();
		req.setId(YYDSDKHelper.getInstance().getUser().getId());
		req.setUserName(YYDSDKHelper.getInstance().getUser().getUserName());
		req.setMeetingName(meetingName);
		req.setNumberType(numberType);
		req.setNumber(number);
		// Video and audio settings come from the shared meeting info, so they must be set before
		// inviting.
		req.setVideoParam(meetingInfo.VideoWidth, meetingInfo.VideoHeight, meetingInfo.FrameRate, meetingInfo.BitRate);
		req.setAudioParam(meetingInfo.SampleRate, meetingInfo.Channel, meetingInfo.AudioFormat);
		
		log.d(TAG, "mzq1, req: "+req);

		receivedMeetingInviteResponse = false;
		
		mChannel.registCmdTypeCallBacker(0x8000000B, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				receivedMeetingInviteResponse = true;
				
				MeetingInviteResponse res = (MeetingInviteResponse)d;
				if (res.getRet() == 0) {
					// During a call the originator and room data are kept as they are; otherwise
					// the current user becomes both originator and invitee, and the room and
					// server from the response are stored for later room entry.
					if (!YYDVideoServer.getInstance().isVideoing()) {
						YYDVideoServer.getInstance().getMeetingInfo().setOriginator(YYDSDKHelper.getInstance().getUser(), YYDSDKHelper.getInstance().getUser());
						YYDVideoServer.getInstance().getMeetingInfo().setVideoServer_Tcp(res.getRoomId(), res.getVideoServer(), res.getPort());
					}
					
					if (callBacker != null) {
						callBacker.onSuccess(d);
					}
				} else {
					if (callBacker != null) {
						callBacker.onFailed(res.getRet());
					}
				}
				
				mChannel.unRegistCmdTypeCallBacker(0x8000000B);
				YYDSDKHelper.getInstance().triggerEvent(Event.MeetingInviteResponse, d);
			}
		});
		
		mChannel.send(req);
		
		ThreadUtil.scheduledExecute(new Runnable() {
			@Override
			public void run() {
				if (!receivedMeetingInviteResponse) {
					if (callBacker != null) {
						callBacker.onFailed(-1002);
					}
					if (mChannel != null)
						mChannel.unRegistCmdTypeCallBacker(0x8000000B);
					YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 11);
				}
			}
		}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
		
		return 0;
	}
	
	/**
	 * 取消邀请
	 * @return 0 已发送， -1 未执行
	 */
	public int meetingInviteCancel(final String numberType, final long number, final CmdCallBacker callBacker) {
		if (mChannel == null || !mChannel.isOpened()) {
			log.e(TAG, "LogicServer not open");
			if (callBacker != null) {
				callBacker.onFailed(-1001);
			}
			YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 12);
			return -1;
		}
		
		// The cancel names the same number type and number as the invite it withdraws; nothing in
		// the meeting info is changed by its response.
		MeetingInviteCancelRequest req = new MeetingInviteCancelRequest();
		req.setRole(YYDSDKHelper.getInstance().getUser().getRole());
		req.setId(YYDSDKHelper.getInstance().getUser().getId());
		req.setNumberType(numberType);
		req.setNumber(number);

		receivedMeetingInviteCancelResponse = false;
		
		mChannel.registCmdTypeCallBacker(0x8000000C, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				receivedMeetingInviteCancelResponse = true;
				
				MeetingInviteCancelResponse res = (MeetingInviteCancelResponse)d;
				if (res.getRet() == 0) {
					if (callBacker != null) {
						callBacker.onSuccess(d);
					}
				} else {
					if (callBacker != null) {
						callBacker.onFailed(res.getRet());
					}
				}
				
				mChannel.unRegistCmdTypeCallBacker(0x8000000C);
				YYDSDKHelper.getInstance().triggerEvent(Event.MeetingInviteCancelResponse, d);
			}
		});
		
		mChannel.send(req);
		
		ThreadUtil.scheduledExecute(new Runnable() {
			@Override
			public void run() {
				if (!receivedMeetingInviteCancelResponse) {
					if (callBacker != null) {
						callBacker.onFailed(-1002);
					}
					if (mChannel != null)
						mChannel.unRegistCmdTypeCallBacker(0x8000000C);
					YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 12);
				}
			}
		}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
		
		return 0;
	}
	
	/**
	 * 回复邀请
	 * @param agree 是否同意
	 * @return 0 已发送， -1 未执行
	 */
	public int meetingReply(final boolean agree, final String inviteType, final long inviteId, final CmdCallBacker callBacker) {
		// The video size is adjusted to the meeting info before the checks below, so it happens
		// even when the reply is refused with -1001.
		if (agree)
			YYDVideoServer.getInstance().adjustVideoSize( YYDVideoServer.getInstance().getMeetingInfo().VideoWidth, YYDVideoServer.getInstance().getMeetingInfo().VideoHeight);
		
		// Unlike the other commands, a reply also needs a successful login.
		if (mChannel == null || !mChannel.isOpened() || mLoginStatus != LoginStatus.LoginSuccess) {
			if (callBacker != null) {
				callBacker.onFailed(-1001);
			}
			YYDSDKHelper.getInstance().triggerEvent(Event.CommandNotExecute, 14);
			return -1;
		}
		
		MeetingReplyRequest req = new MeetingReplyRequest();
		// Sent as 1 for agree and 0 for decline; the peer's type 14 handler checks for 1.
		req.setAnswer(agree ? (byte)1 : (byte)0);
		req.setRole(YYDSDKHelper.getInstance().getUser().getRole());
		req.setId(YYDSDKHelper.getInstance().getUser().getId());
		req.setNickName(YYDSDKHelper.getInstance().getUser().getUserName());
		req.setInviteType(inviteType);
		req.setInviteId(inviteId);

		receivedMeetingReplyResponse = false;
		
		mChannel.registCmdTypeCallBacker(0x8000000E, new RecvCallBacker() {
			@Override
			public void onCallBack(IData d) {
				receivedMeetingReplyResponse = true;
				
				MeetingReplyResponse res = (MeetingReplyResponse)d;
				if (res.getRet() == 0) {
					if (callBacker != null) {
						callBacker.onSuccess(d);
					}
					
					// The room and video server from the response are stored even for a decline;
					// only an agree goes on to connect and enter the room.
					YYDVideoServer.getInstance().getMeetingInfo().setVideoServer_Tcp(res.getRoomId(), res.getVideoServer(), res.getPort());
					
					if (agree) {
						// 连接视频服务器
						if (YYDVideoServer.getInstance().connect(YYDVideoServer.getInstance().getMeetingInfo().VideoServer_TcpIp, YYDVideoServer.getInstance().getMeetingInfo().VideoServer_TcpPort) == 0) {
							// 进入房间
							YYDVideoServer.getInstance().enterRoom(null);
						} else {
							log.e(TAG, "Connect to video server failed.");
						}
					}
				} else {
					if (callBacker != null) {
						callBacker.onFailed(res.getRet());
					}
				}
				
				mChannel.unRegistCmdTypeCallBacker(0x8000000E);
				YYDSDKHelper.getInstance().triggerEvent(Event.MeetingReplyResponse, d);
			}
		});
		
		mChannel.send(req);
		
		ThreadUtil.scheduledExecute(new Runnable() {
			@Override
			public void run() {
				if (!receivedMeetingReplyResponse) {
					if (callBacker != null) {
						callBacker.onFailed(-1002);
					}
					if (mChannel != null)
						mChannel.unRegistCmdTypeCallBacker(0x8000000E);
					YYDSDKHelper.getInstance().triggerEvent(Event.CommandTimeout, 14);
				}
			}
		}, CMD_TIMEOUT, TimeUnit.MILLISECONDS);
		
		return 0;
	}
	
	/**
	 * Reads the locally stored friend list, which only grows through successful addFriend
	 * responses; no server call is made.
	 */
	public List<User> getFriendList() {
		return FriendProvider.getFriends(YYDSDKHelper.getInstance().getContext());
	}
	
	public boolean existFriend(String numberType, long rid) {
		return FriendProvider.exist(YYDSDKHelper.getInstance().getContext(), numberType, rid);
	}

	// 上一次是否接收登录响应
	private boolean receivedLoginResponse = false;
	
	// 上一次是否接收增加好友响应
	private boolean receivedAddFriendResponse = false;
	
	// 上一次是否接收会议邀请响应
	private boolean receivedMeetingInviteResponse = false;

	// 上一次是否接收会议邀请取消响应
	private boolean receivedMeetingInviteCancelResponse = false;

	// 上一次是否接收会议回复响应
	private boolean receivedMeetingReplyResponse = false;
	
	// 自动重连
	private ConnectListener mConnectListener = new ConnectListener() {
		@Override
		public void onSuccess() {
			log.i(TAG, "connect onSuccess()");
			// The only place the status becomes Connected; login then starts at once with the
			// saved credentials.
			mConnStatus = ConnectStatus.Connected;
			// 登录逻辑服务器
			YYDLogicServer.getInstance().autoLogin();
		}
		
		@Override
		public void onFailed(int error) {
			log.e(TAG, "connect onFailed(), error: "+error);
			// A failed connect keeps retrying every AUTO_RECONNECT_TIME until one succeeds. For
			// example, a failure at 0 ms retries at 5000 ms, then at 10000 ms, and so on.
			mConnStatus = ConnectStatus.ConnectFailed;
			if (!mActiveDisconnect) {
				autoConnect(AUTO_RECONNECT_TIME);
			}
		}
		
		@Override
		public void onDisconnected(int error) {
			log.e(TAG, "connect onDisconnected(), error: "+error);
			// A dropped link follows the same retry path as a failed connect; the login state is
			// not reset here, so it keeps its last value until the next login response or timeout.
			mConnStatus = ConnectStatus.DisConnect;
			if (!mActiveDisconnect) {
				autoConnect(AUTO_RECONNECT_TIME);
			}
		}
	};
}
