package com.obvilix.robot.video.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvilix.robot.video.command.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表, stored in the SDK's SQLite database. Roles are kept in lower case, since a user's role
 * is compared ignoring case.
 */
public class FriendProvider {

	public static synchronized List<User> getFriends(Context context) {
		List<User> friends = new ArrayList<User>();
		SQLiteDatabase db = VideoDatabase.get(context).getReadableDatabase();
		Cursor cursor = db.query(VideoDatabase.TABLE_FRIEND, new String[] { "role", "uid", "name" }, null, null,
				null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				friends.add(new User(cursor.getString(0), cursor.getLong(1), cursor.getString(2)));
			}
		} finally {
			cursor.close();
		}
		return friends;
	}

	public static synchronized boolean exist(Context context, String role, long id) {
		SQLiteDatabase db = VideoDatabase.get(context).getReadableDatabase();
		Cursor cursor = db.query(VideoDatabase.TABLE_FRIEND, new String[] { "uid" }, "role = ? AND uid = ?",
				new String[] { role.toLowerCase(), String.valueOf(id) }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Adds the friend, or renames one already stored.
	 */
	public static synchronized boolean insert(Context context, User user) {
		ContentValues values = new ContentValues();
		values.put("role", user.getRole().toLowerCase());
		values.put("uid", user.getId());
		values.put("name", user.getUserName());
		SQLiteDatabase db = VideoDatabase.get(context).getWritableDatabase();
		return db.insertWithOnConflict(VideoDatabase.TABLE_FRIEND, null, values,
				SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}
}
