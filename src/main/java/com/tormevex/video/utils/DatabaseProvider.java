package com.tormevex.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One per process over DatabaseHelper.
 */
public class DatabaseProvider {
	private static DatabaseProvider provider;
	private final DatabaseHelper helper;

	private DatabaseProvider(Context context) {
		// The application context, so the single instance holds no activity.
		helper = new DatabaseHelper(context.getApplicationContext());
	}

	/**
	 * Later calls ignore their context and return the first instance.
	 */
	public static synchronized DatabaseProvider getDBProvider(Context context) {
		if (provider == null) {
			provider = new DatabaseProvider(context);
		}
		return provider;
	}

	/**
	 * Asked on every call; SQLiteOpenHelper hands back the same open database once created.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return db().query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 on error.
		return db().insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db().update(table, values, whereClause, whereArgs);
	}
}
