/*
 * Reads and writes download records through DatabaseProvider, using the table and columns from
 * DatabaseHelper. A record is identified by its package name when one is given and by its URL
 * otherwise. Writes follow the same rule, so a later write replaces an earlier row instead of
 * adding one. Every method is static synchronized on this class, so a lookup and the update or
 * insert that follows it never interleave with another of these methods in this process. Results
 * are copied into Record objects, and each cursor is closed before returning.
 */
package com.tormevex.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tormevex.video.Device;

import java.util.ArrayList;

public class DatabaseUtils {
	/**
	 * Returns the last matching row as a Record, or null when no row matches or the query yields
	 * no cursor. dayOfYear is not selected, so it is never read back into the Record.
	 */
	public synchronized static Record getRecord(Context context,String url,String pkgName) {
		DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
		Cursor cursor = null;
		// A non-empty pkgName takes precedence: with pkgName "x" and any url, only rows whose
		// pkgName is "x" are searched.
		if(!TextUtils.isEmpty(pkgName)){
			cursor = provider.query(DatabaseHelper.TABLE_RECORDS,new String[]{DatabaseHelper.COLUMN_ID,DatabaseHelper.COLUMN_URL,DatabaseHelper.COLUMN_PKGNAME,DatabaseHelper.COLUMN_APPNAME,DatabaseHelper.COLUMN_FILEPATH,DatabaseHelper.COLUMN_DOWNSUCC,DatabaseHelper.COLUMN_INSTALLSUCC,
					DatabaseHelper.COLUMN_APPACTIVE,DatabaseHelper.COLUMN_NOTIFY,DatabaseHelper.COLUMN_OWNER,DatabaseHelper.COLUMN_DOWNSTART,DatabaseHelper.COLUMN_INSTALLSTART},DatabaseHelper.COLUMN_PKGNAME+"=?",new String[]{pkgName}, null);
		}
		else
		cursor = provider.query(DatabaseHelper.TABLE_RECORDS,new String[]{DatabaseHelper.COLUMN_ID,DatabaseHelper.COLUMN_URL,DatabaseHelper.COLUMN_PKGNAME,DatabaseHelper.COLUMN_APPNAME,DatabaseHelper.COLUMN_FILEPATH,DatabaseHelper.COLUMN_DOWNSUCC,DatabaseHelper.COLUMN_INSTALLSUCC,
				DatabaseHelper.COLUMN_APPACTIVE,DatabaseHelper.COLUMN_NOTIFY,DatabaseHelper.COLUMN_OWNER,DatabaseHelper.COLUMN_DOWNSTART,DatabaseHelper.COLUMN_INSTALLSTART},DatabaseHelper.COLUMN_URL+"=?",new String[]{url}, null);
		Record record=null;
		if (cursor == null) {
			return null;
		}
		// Each row overwrites record, so when rows with ids 3 and 7 both match, the Record built
		// from whichever row the cursor returns last is kept.
		while (cursor!=null&&cursor.moveToNext()) {
			if (cursor.getInt(0) == -1) {
				continue;
			}
			record=new Record();
			record.setId(cursor.getLong(0));
			record.setUrl(cursor.getString(1));
			record.setPkgName(cursor.getString(2));
			record.setAppname(cursor.getString(3));
			record.setFilePath(cursor.getString(4));
			record.setDownsucc(cursor.getString(5));
			record.setInstallsucc(cursor.getString(6));
			record.setAppactive(cursor.getString(7));
			record.setNotify(cursor.getInt(8));
			record.setOwner(cursor.getString(9));
			record.setDownstart(cursor.getString(10));
			record.setInstallstart(cursor.getString(11));
		}
		if (cursor != null) {
			cursor.close();
		}
		return record;
	}
	/**
	 * Collects every row stamped with today's value from Device.getToday() and owned by this app's
	 * package name. Rows whose _id is -1 are skipped, and each id is logged.
	 */
	public synchronized static ArrayList<Record> getTodayRecords(Context context) {
		DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
		Cursor cursor = null;
		cursor = provider.query(DatabaseHelper.TABLE_RECORDS,new String[]{DatabaseHelper.COLUMN_ID,DatabaseHelper.COLUMN_URL,DatabaseHelper.COLUMN_PKGNAME,DatabaseHelper.COLUMN_APPNAME,DatabaseHelper.COLUMN_FILEPATH,DatabaseHelper.COLUMN_DOWNSUCC,DatabaseHelper.COLUMN_INSTALLSUCC,
				DatabaseHelper.COLUMN_APPACTIVE,DatabaseHelper.COLUMN_NOTIFY,DatabaseHelper.COLUMN_OWNER,DatabaseHelper.COLUMN_DOWNSTART,DatabaseHelper.COLUMN_INSTALLSTART},DatabaseHelper.COLUMN_DAYOFYEAR + " =? and "+DatabaseHelper.COLUMN_OWNER+" =? ",new String[]{String.valueOf(Device.getToday()),context.getPackageName()}, null);
		ArrayList<Record> list = new ArrayList<Record>();
		while (cursor!=null&&cursor.moveToNext()) {
			if (cursor.getLong(0) == -1) {
				continue;
			}
			SDKLog.e("getTodayRecords","id = " +  cursor.getLong(0));
			Record record=new Record();
			record.setId(cursor.getLong(0));
			record.setUrl(cursor.getString(1));
			record.setPkgName(cursor.getString(2));
			record.setAppname(cursor.getString(3));
			record.setFilePath(cursor.getString(4));
			record.setDownsucc(cursor.getString(5));
			record.setInstallsucc(cursor.getString(6));
			record.setAppactive(cursor.getString(7));
			record.setNotify(cursor.getInt(8));
			record.setOwner(cursor.getString(9));
			record.setDownstart(cursor.getString(10));
			record.setInstallstart(cursor.getString(11));
			list.add(record);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}
	/**
	 * Upserts a record by looking up an existing row by pkgName, or by url when pkgName is empty,
	 * then updating it or else inserting. Returns the existing _id after an update, the value from
	 * provider.insert after an insert, or -1 if the lookup returned no cursor.
	 */
	public synchronized static long insertRecord(Context context, Record record) {
		DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
		Cursor cursor=null;
		if(!TextUtils.isEmpty(record.getPkgName()))
			cursor = provider.query(DatabaseHelper.TABLE_RECORDS,new String[]{DatabaseHelper.COLUMN_ID},DatabaseHelper.COLUMN_PKGNAME+"=?",new String[]{record.getPkgName()}, null);
		else
			cursor = provider.query(DatabaseHelper.TABLE_RECORDS,new String[]{DatabaseHelper.COLUMN_ID},DatabaseHelper.COLUMN_URL+"=?",new String[]{record.getUrl()}, null);
		int _id=-1;
		if (cursor!=null) {
			// If several rows match, the last one read wins and only that row is updated.
			while (cursor.moveToNext()) {
				_id=cursor.getInt(0);
			}
			if (cursor!=null) {
				cursor.close();
			}
			if (_id!=-1) {
				ContentValues values= new ContentValues();
				values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
				// An empty pkgName or appName is left out of the values, so an update keeps
				// whatever the row already stores for it.
				if(!TextUtils.isEmpty(record.getPkgName()))
					values.put(DatabaseHelper.COLUMN_PKGNAME, record.getPkgName());
				if(!TextUtils.isEmpty(record.getAppname()))
					values.put(DatabaseHelper.COLUMN_APPNAME, record.getAppname());
				// filePath is not written here; updateRecord is the method that sets it.
				values.put(DatabaseHelper.COLUMN_DOWNSUCC, record.getDownsucc());
				values.put(DatabaseHelper.COLUMN_DOWNSTART, record.getDownstart());
				values.put(DatabaseHelper.COLUMN_INSTALLSTART, record.getInstallstart());
				values.put(DatabaseHelper.COLUMN_INSTALLSUCC, record.getInstallsucc());
				values.put(DatabaseHelper.COLUMN_APPACTIVE, record.getAppactive());
				values.put(DatabaseHelper.COLUMN_NOTIFY, record.getNotify());
				values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
				values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
				// The method returns the existing _id, not the updated row count i, which is only
				// logged.
				int i= provider.update(DatabaseHelper.TABLE_RECORDS, values,DatabaseHelper.COLUMN_ID+"="+_id, null);
				SDKLog.e("DatabaseUtils:insertRecord --> update ", "id "+_id+" count "+i+" "+record.toString());
				return _id;		
			} else{
				ContentValues values= new ContentValues();
				values.put(DatabaseHelper.COLUMN_URL, record.getUrl());
				if(!TextUtils.isEmpty(record.getPkgName()))
					values.put(DatabaseHelper.COLUMN_PKGNAME, record.getPkgName());
				if(!TextUtils.isEmpty(record.getAppname()))
					values.put(DatabaseHelper.COLUMN_APPNAME, record.getAppname());
				values.put(DatabaseHelper.COLUMN_DOWNSUCC, record.getDownsucc());
				values.put(DatabaseHelper.COLUMN_INSTALLSUCC, record.getInstallsucc());
				values.put(DatabaseHelper.COLUMN_DOWNSTART, record.getDownstart());
				values.put(DatabaseHelper.COLUMN_INSTALLSTART, record.getInstallstart());
				values.put(DatabaseHelper.COLUMN_APPACTIVE, record.getAppactive());
				values.put(DatabaseHelper.COLUMN_NOTIFY, record.getNotify());
				values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
				values.put(DatabaseHelper.COLUMN_DAYOFYEAR, record.getDayofyear());
				long  retId = provider.insert(DatabaseHelper.TABLE_RECORDS, values);
				SDKLog.e("DatabaseUtils:insertRecord --> insert ", "retId "+ retId +" "+record.toString());
				return retId;
			}	

		}
		return -1;
	}
	/**
	 * Looks up the row by the pkgName argument, not by the record's own package name, and writes
	 * only filePath, dayOfYear and owner to it. A null record does nothing.
	 */
	public synchronized static void updateRecord(Context context, Record record,String pkgName) {
		if(record==null)
			return;
		DatabaseProvider provider = DatabaseProvider.getDBProvider(context);
		ContentValues values= new ContentValues();
		Cursor cursor=provider.query(DatabaseHelper.TABLE_RECORDS,new String[]{DatabaseHelper.COLUMN_ID},DatabaseHelper.COLUMN_PKGNAME+"=?",new String[]{pkgName}, null);
		// If no row matches, _id stays -1 and the update is issued with the condition _id=-1.
		int _id=-1;
		while (cursor.moveToNext()) {
			_id=cursor.getInt(0);
		}
		if (cursor!=null) {
			cursor.close();
		}
		values.put(DatabaseHelper.COLUMN_FILEPATH, record.getFilePath());
		values.put(DatabaseHelper.COLUMN_DAYOFYEAR,record.getDayofyear());
		values.put(DatabaseHelper.COLUMN_OWNER, record.getOwner());
		provider.update(DatabaseHelper.TABLE_RECORDS, values,DatabaseHelper.COLUMN_ID+"="+_id, null);
	}
}
