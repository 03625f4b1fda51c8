/*
 * Opens the single media channel for the current meeting and exposes the meeting info and users
 * held by the video server singleton. The constructor starts a thread to build the channel and
 * blocks on a lock until that thread publishes it. Config transferTyp 3 gives an RTP session
 * channel with payload type 98 and iLBC timing. Any other value gives an RTP-over-UDP channel,
 * whose lost packets trigger retransmit requests to the server and whose resends are driven by
 * server command 21.
 */
package com.obvilix.robot.video.av;

import android.util.Log;

import com.obvilix.robot.video.codec.ilbc.IlbcEncoder;
import com.obvilix.robot.video.comm.PortManager;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.RoomUser;
import com.obvilix.robot.video.command.RtpRetRequest;
import com.obvilix.robot.video.command.User;
import com.obvilix.robot.video.net.Channel;
import com.obvilix.robot.video.net.ChannelManagement;
import com.obvilix.robot.video.net.RecvCallBacker;
import com.obvilix.robot.video.net.RetRequestCallBacker;
import com.obvilix.robot.video.net.RtpOverUdpChannel;
import com.obvilix.robot.video.net.RtpSessionChannel;
import com.obvilix.robot.video.sdk.ChannelConfig;
import com.obvilix.robot.video.sdk.CmdCallBacker;
import com.obvilix.robot.video.sdk.MeetingInfo;
import com.obvilix.robot.video.sdk.YYDVideoServer;

import java.util.List;

public class AVMeeting {
	private final static String TAG = "AVMeeting";
	
    private MeetingInfo mMeetingInfo;
    private Channel mChannel;	// 视频通道
    private ChannelConfig mConfig;
    
    public AVMeeting(ChannelConfig config) {
    	mConfig = config;
    	mMeetingInfo = YYDVideoServer.getInstance().getMeetingInfo();
    	// 在另一线程中创建通道
    	new Thread(new Runnable() {
			@Override
			public void run() {
				createChannel();
			}
		}).start();
    	// Field initializers, including lock and mRetRequestCallBacker, run before this body, so
    	// both exist when the worker thread uses them. The loop rechecks mChannel, so a notify
    	// sent before the wait begins is not missed. If interrupted, the constructor returns with
    	// mChannel possibly still null.
    	synchronized (lock) {
			try {
				while (mChannel == null) {
					lock.wait();	// 等待 mChannel 初始化
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    
    private Object lock = new Object();
    private void createChannel() {
    	// Both branches send from a random free even port to the meeting's video server UDP
    	// address, and register the channel with ChannelManagement before publishing it.
    	if (mConfig.transferTyp != 3) {
    		final RtpOverUdpChannel rouChannel = new RtpOverUdpChannel(PortManager.getRandoomAvailEvenPort());
        	rouChannel.addSendAdderss(mMeetingInfo.VideoServer_UdpIp, mMeetingInfo.VideoServer_UdpPort);
        	rouChannel.enableSend(mConfig.enableSend);
        	rouChannel.enableRecv(mConfig.enableRecv);
        	rouChannel.setRetRequestCallBacker(mRetRequestCallBacker);
        	rouChannel.open();
        	ChannelManagement.addChannel(rouChannel);	// 保存当前已开启的 channel
        	mChannel = rouChannel;
        	synchronized (lock) {
				lock.notify();
			}
        	
        	// This handler is registered after the notify, so it may be registered after the
        	// constructor has returned. Command type 21 data that is an RtpRetRequest makes this
        	// channel resend the packet named by its SSRC, payload type and sequence number.
        	YYDVideoServer.getInstance().registCmdTypeCallBacker(21, new RecvCallBacker() {
				@Override
				public void onCallBack(IData data) {
					if (data instanceof RtpRetRequest) {
						RtpRetRequest request = (RtpRetRequest)data;
						rouChannel.resend(request.getSSRC(), request.getPayload(), request.getSequNo());
					}
				}
			});
    	} else {
    		RtpSessionChannel channel = new RtpSessionChannel(PortManager.getRandoomAvailEvenPort());
    		channel.addSendAdderss(mMeetingInfo.VideoServer_UdpIp, mMeetingInfo.VideoServer_UdpPort);
    		channel.enableSend(mConfig.enableSend);
    		channel.enableRecv(mConfig.enableRecv);
    		channel.setPayloadType(98);
    		channel.setTimestamp(IlbcEncoder.getSamplingFrequency(), IlbcEncoder.getRecordFps());
    		channel.open();
        	ChannelManagement.addChannel(channel);	// 保存当前已开启的 channel
        	mChannel = channel;
        	synchronized (lock) {
				lock.notify();
			}
    	}
    }
    
    /**
     * 音视频通道
     */
    public Channel getChannel() {
        return mChannel;
    }
    
    public ChannelConfig getConfig() {
    	return mConfig;
    }
    
    public MeetingInfo getMeetingInfo() {
        return mMeetingInfo;
    }
    
    /**
     * 本端用户
     */
    public User getLocalUser() {
        return mMeetingInfo.LocalUser;
    }
    
    /**
     * 获取会议内所有用户
     */
    public List<RoomUser> getRoomUsers() {
        return mMeetingInfo.RoomUsers;
    }
    
    /**
     * 查找会议内指定用户，判断是否存在
     */
    public boolean contains(User user) {
        return mMeetingInfo.contains(user);
    }
    
    public boolean contains(RoomUser user) {
    	return mMeetingInfo.contains(user);
    }
    
    public RoomUser findUser(User user) {
        return mMeetingInfo.findUser(user);
    }
    
    public RoomUser findRoomUser(RoomUser user) {
    	return mMeetingInfo.findRoomUser(user);
    }
    
    /**
     * 关闭连接
     */
    public void close() {
    	Log.d(TAG, "close()");
        // After close, getChannel returns null, and calling close again does nothing.
        if (mChannel != null) {
        	mChannel.close();
            mChannel = null;
        }
    }
    
    /**
     * Set on the RTP-over-UDP channel, which calls it to ask the server for a packet again. The
     * meeting's room ID is added, and the outcome is only logged.
     */
    private RetRequestCallBacker mRetRequestCallBacker = new RetRequestCallBacker() {
		@Override
		public void onExec(String role, long id, int ssrc, byte payloadType, short sequNo) {
			YYDVideoServer.getInstance().sendRtpRetRequest(role, id, mMeetingInfo.RoomId, ssrc, payloadType, sequNo, new CmdCallBacker() {
				@Override
				public void onSuccess(Object obj) {
					log.v(TAG, "sendRtpRetRequest success");
				}
				
				@Override
				public void onFailed(int error) {
					log.e(TAG, "sendRtpRetRequest failed, error: "+error);
				}
			});
		}
	};
}
