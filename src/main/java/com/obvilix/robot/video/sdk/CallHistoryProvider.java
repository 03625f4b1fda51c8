package com.obvilix.robot.video.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvilix.robot.video.command.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录, stored in the SDK's SQLite database, newest first.
 */
public class CallHistoryProvider {

	private static VideoDatabase getDatabase() {
		return VideoDatabase.get(YYDSDKHelper.getInstance().getContext());
	}

	public static synchronized List<CallHistory> getCallHistoryList() {
		List<CallHistory> list = new ArrayList<CallHistory>();
		SQLiteDatabase db = getDatabase().getReadableDatabase();
		Cursor cursor = db.query(VideoDatabase.TABLE_CALL_HISTORY, new String[] { "role", "uid", "name", "time" },
				null, null, null, null, "time DESC, _id DESC");
		try {
			while (cursor.moveToNext()) {
				User user = new User(cursor.getString(0), cursor.getLong(1), cursor.getString(2));
				list.add(new CallHistory(user, cursor.getLong(3)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static synchronized boolean insert(CallHistory callHistory) {
		User user = callHistory.getUser();
		ContentValues values = new ContentValues();
		values.put("role", user.getRole());
		values.put("uid", user.getId());
		values.put("name", user.getUserName());
		values.put("time", callHistory.getTime());
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		return db.insert(VideoDatabase.TABLE_CALL_HISTORY, null, values) != -1;
	}

	/**
	 * Removes the entries of this user at this time; false when there was none.
	 */
	public static synchronized boolean delete(CallHistory callHistory) {
		User user = callHistory.getUser();
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		return db.delete(VideoDatabase.TABLE_CALL_HISTORY, "role = ? AND uid = ? AND time = ?",
				new String[] { user.getRole(), String.valueOf(user.getId()),
						String.valueOf(callHistory.getTime()) }) > 0;
	}
}
