/*
 * Defines the SQLite schema for one records table that tracks each download by URL or package
 * name, along with its download, install, activity and notification state, its owner and its day
 * of year. The helper creates the table on first open, and DatabaseUtils reads and writes rows
 * through the column constants declared here.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormevex.video.DownloadService;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * The name is built from DownloadService.DL_PATH plus a separator, so the database file's
	 * location follows that download directory.
	 */
	private static final String DB_NAME = DownloadService.DL_PATH + File.separator + "fanqiead2.db";
	private static final int VERSION = 2;
	public static final  String TABLE_RECORDS = "table_records";

	public static final  String COLUMN_ID="_id";
	public static final  String COLUMN_URL="url";
	public static final  String COLUMN_PKGNAME="pkgName";
	public static final  String COLUMN_APPNAME="appName";
	public static final  String COLUMN_FILEPATH="filePath";
	public static final  String COLUMN_DOWNSUCC="downsucc";
	public static final  String COLUMN_INSTALLSUCC="installsucc";
	public static final  String COLUMN_APPACTIVE="appactive";
	public static final  String COLUMN_NOTIFY="notify";
	public static final  String COLUMN_OWNER="owner";
	public static final  String COLUMN_DOWNSTART="downstart";
	public static final  String COLUMN_INSTALLSTART="installstart";
	public static final  String COLUMN_DAYOFYEAR="dayOfYear";
	/**
	 * Only url is NOT NULL. _id autoincrements, notify and dayOfYear are integers, and every other
	 * state column is stored as text.
	 */
	private static final String CREATE_TABLE_RECORDS_SQL= " create table  "+TABLE_RECORDS+"(" 
			+ COLUMN_ID+" integer primary key autoincrement, "
			+COLUMN_URL+ " text not null, "
			+COLUMN_PKGNAME+" text, "
			+COLUMN_APPNAME+" text, "
			+COLUMN_FILEPATH+" text, "
			+COLUMN_DOWNSUCC+" text, "
			+COLUMN_DOWNSTART+" text, "
			+COLUMN_INSTALLSTART+" text, "
			+COLUMN_INSTALLSUCC+" text, "
			+COLUMN_APPACTIVE+" text, "
			+COLUMN_OWNER+" text, "
			+COLUMN_NOTIFY+" integer, "
			+COLUMN_DAYOFYEAR +" integer"
			+");";
	public DatabaseHelper(Context context){
		super(context, DB_NAME, null, VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_RECORDS_SQL);
	}

	/**
	 * Runs no statements, so moving from version 1 to 2 leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
