/*
 * Keeps the shared SDK state for the video client in one lazily created instance: the Android
 * context, the Option configuration built from it, the logged-in user, the users in the current
 * call and the meeting event listeners. init must run first, since the context, Option and local
 * port base are all set there. Call history reads and writes go through CallHistoryProvider.
 * triggerEvent is the path by which YYDVideoServer passes server commands and responses to every
 * registered listener.
 */
package com.obvilix.robot.video.sdk;

import android.content.ContentResolver;
import android.content.Context;

import com.obvilix.robot.video.comm.PortManager;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.Message;
import com.obvilix.robot.video.command.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YYDSDKHelper {
	private static final String TAG = "YYDSDKHelper";
	private static YYDSDKHelper sInstance;
	
	private Context mContext;
	private Option mOption;
	private List<EventListener> mEventListeners = new CopyOnWriteArrayList<EventListener>();// 会议事件监听列表
	private User mLoginUser;// 登录账号信息
    private List<User> mCallUserList = new ArrayList<User>();  //正在通话中的用户列表

	private YYDSDKHelper() {
	}

        /**
         * Synchronized so that concurrent first calls still build only one instance.
         */
        public synchronized static YYDSDKHelper getInstance() {
            if (sInstance == null) {
                sInstance = new YYDSDKHelper();
            }
            return sInstance;
        }


	public void init(Context context) {
		log.i(TAG, "init()");
		mContext = context;
		// Until init runs, getOption returns null.
		mOption = new Option(mContext);
		// The local port base is the server port plus 1000.
		PortManager.setInitPort(mOption.getServerPort() + 1000);
	}

	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Dereferences mContext, so calling this before init throws NullPointerException.
	 */
	public ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}

	/**
	 * 获取配置
	 * 
	 * @return
	 */
	public Option getOption() {
		return mOption;
	}
	
	public String getRole() {
		// The role lives in Message's static default, so this helper keeps no copy of its own.
		return Message.getDefaultRole();
	}
	
	public void setRole(String role) {
		Message.setDefaultRole(role);
	}

	/**
	 * 获取当前登录的用户信息
	 * 
	 * @return
	 */
	public User getUser() {
		return mLoginUser;
	}

	/**
	 * 设置当前登录的用户信息
	 * 
	 * @param user
	 */
	public void setUser(User user) {
	    mLoginUser = user;
	}
	
	public List<User> getCallUserList() {
        // Returns the live list, not a copy; YYDVideoServer removes ended calls through it.
        return mCallUserList;
    }
	
	/**
	 * 根据用户信息查找呼叫用户
	 * 
	 * @param user
	 * @return
	 */
	public User findCallUser(User user) {
	    // Matches with User.equals and returns the stored instance at the first match.
	    // YYDVideoServer passes a RoomUser here.
	    for (User u : mCallUserList) {
	        if (u.equals(user)) {
                return u;
            }
	    }
	    return null;
	}
	
	public void addCallUser(User user) {
	    // No duplicate check: a user added twice stays twice, and one remove drops only the first
	    // entry.
	    mCallUserList.add(user);
	}
	
	/**
	 * 获取呼叫历史记录
	 * 
	 * @return
	 */
	public List<CallHistory> getCallHistoryList() {
		return CallHistoryProvider.getCallHistoryList();
	}
	
	public boolean addCallHistory(CallHistory callHistory) {
		log.d(TAG, "addCallHistory(), " + callHistory);
		return CallHistoryProvider.insert(callHistory);
	}
	
	public boolean removeCallHistory(CallHistory callHistory) {
		return CallHistoryProvider.delete(callHistory);
	}

	public void registerEventListener(EventListener eventListener) {
		if (eventListener != null) {
			// A listener registered twice stays in the list twice and receives each event twice.
			mEventListeners.add(eventListener);
		}
	}

	public void unRegisterEventListener(EventListener eventListener) {
		if (eventListener != null) {
			mEventListeners.remove(eventListener);
		}
	}

	public void triggerEvent(Event event, Object obj) {
		// Listeners run in registration order on the caller's thread. A listener registered or
		// unregistered from inside onEvent takes effect from the next event.
		for (EventListener l : mEventListeners) {
			l.onEvent(event, obj);
		}
	}
}
