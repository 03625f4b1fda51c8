package com.obvilix.robot.video.sdk;

import com.obvilix.robot.video.av.AudioConfig;
import com.obvilix.robot.video.av.VideoParam;
import com.obvilix.robot.video.command.RoomUser;
import com.obvilix.robot.video.command.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 视频会议信息: who invited whom, the room and its servers, the local media parameters and the
 * other users in the room.
 */
public class MeetingInfo {
	public User Originator; // 发起者
	public User LocalUser; // 本端用户
	public int RoomId;
	public String VideoServer_TcpIp;
	public int VideoServer_TcpPort;
	public String VideoServer_UdpIp;
	public int VideoServer_UdpPort;
	public int VideoWidth = VideoParam.params[0].VideoWidth;
	public int VideoHeight = VideoParam.params[0].VideoHeight;
	public int FrameRate = VideoParam.params[0].FrameRates[VideoParam.FRAMERATE_LOW];
	public int BitRate = VideoParam.params[0].Bitrates[VideoParam.BITRATE_LOW];
	public int SampleRate = AudioConfig.SAMPLERATE;
	public int Channel = 1;
	public int AudioFormat = AudioConfig.AUDIO_FORMAT;
	public List<RoomUser> RoomUsers = new CopyOnWriteArrayList<RoomUser>();
	private boolean mAtRooming;

	public void setOriginator(User originator, User localUser) {
		Originator = originator;
		LocalUser = localUser;
	}

	public void setVideoServer_Tcp(int roomId, String ip, int port) {
		RoomId = roomId;
		VideoServer_TcpIp = ip;
		VideoServer_TcpPort = port;
	}

	public void setVideoServer_Udp(String ip, int port) {
		VideoServer_UdpIp = ip;
		VideoServer_UdpPort = port;
	}

	public void setVideoSize(int width, int height) {
		VideoWidth = width;
		VideoHeight = height;
	}

	public void setVideoParam(int width, int height, int frameRate, int bitRate) {
		setVideoSize(width, height);
		FrameRate = frameRate;
		BitRate = bitRate;
	}

	public void setAudioParam(int sampleRate, int channel, int audioFormat) {
		SampleRate = sampleRate;
		Channel = channel;
		AudioFormat = audioFormat;
	}

	public boolean isAtRooming() {
		return mAtRooming;
	}

	/**
	 * Leaving the room forgets its users.
	 */
	public void setAtRooming(boolean atRooming) {
		mAtRooming = atRooming;
		if (!atRooming) {
			RoomUsers.clear();
		}
	}

	/**
	 * A user already listed (same role and id) is replaced.
	 */
	public void addRoomUser(RoomUser user) {
		RoomUsers.remove(user);
		RoomUsers.add(user);
	}

	public void removeRoomUser(RoomUser user) {
		RoomUsers.remove(user);
	}

	public boolean contains(User user) {
		return findUser(user) != null;
	}

	public boolean contains(RoomUser user) {
		return findUser(user) != null;
	}

	public RoomUser findUser(User user) {
		for (RoomUser roomUser : RoomUsers) {
			if (roomUser.equals(user)) {
				return roomUser;
			}
		}
		return null;
	}

	public RoomUser findRoomUser(RoomUser user) {
		return findUser(user);
	}
}
