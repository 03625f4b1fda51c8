package com.obvilix.robot.video.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database: the friend list and the call history, each row a user (role, id,
 * name).
 */
class VideoDatabase extends SQLiteOpenHelper {
	static final String TABLE_FRIEND = "friend";
	static final String TABLE_CALL_HISTORY = "call_history";
	private static final String DB_NAME = "yyd_video.db";
	private static final int DB_VERSION = 1;
	private static VideoDatabase sInstance;
	private static Context sContext;

	private VideoDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * One helper per application, shared by the SDK's threads.
	 */
	static synchronized VideoDatabase get(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sContext != app) {
			sInstance = new VideoDatabase(app);
			sContext = app;
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_FRIEND + " (role TEXT NOT NULL, uid INTEGER NOT NULL, name TEXT, "
				+ "PRIMARY KEY (role, uid))");
		db.execSQL("CREATE TABLE " + TABLE_CALL_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "role TEXT NOT NULL, uid INTEGER NOT NULL, name TEXT, time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIEND);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_HISTORY);
		onCreate(db);
	}
}
