package com.obvilix.robot.video.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings, kept in the SharedPreferences file "yyd_option" and read at each call.
 */
public class Option {
	public static final String PREFS_NAME = "yyd_option";
	public static final String KEY_SERVER_ADDRESS = "server_address";
	public static final String KEY_SERVER_PORT = "server_port";
	public static final String KEY_LOGIN_ID = "login_id";
	public static final String KEY_LOGIN_PASSWORD = "login_password";
	public static final String KEY_LOGIN_STATUS = "login_status";

	private SharedPreferences mPrefs;

	public Option(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The logic server's address; "localserver" means the server on this device (LocalChannel).
	 */
	public String getServerAddress() {
		return mPrefs.getString(KEY_SERVER_ADDRESS, "localserver");
	}

	public int getServerPort() {
		return mPrefs.getInt(KEY_SERVER_PORT, 8000);
	}

	public long getLogInId() {
		return mPrefs.getLong(KEY_LOGIN_ID, 0);
	}

	public String getLogInPassword() {
		return mPrefs.getString(KEY_LOGIN_PASSWORD, "");
	}

	public void saveLoginStatus(boolean loggedIn, long id, String password) {
		mPrefs.edit().putBoolean(KEY_LOGIN_STATUS, loggedIn).putLong(KEY_LOGIN_ID, id)
				.putString(KEY_LOGIN_PASSWORD, password).apply();
	}
}
