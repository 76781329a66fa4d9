/*
 * Keeps a rate flag and a timestamp in a single-table SQLite database. insert adds a row with rate
 * "0" and the current time in milliseconds. get_rate and get_rate_time read the first row
 * returned, while update_rate and update_rate_time rewrite their column in every row. Reads before
 * any insert fall back to "0" for rate and null for the time.
 */
package com.dorvivia.videosmule.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDB extends SQLiteOpenHelper {
	private static String dbfile = "com.dorvivia.videosmule_notification.db";

	public NotificationDB(Context context) {
		// The database version is 2; opening an older database drops and recreates the table,
		// losing the stored values.
		super(context, dbfile, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql ="CREATE TABLE notification (rate TEXT,ratetime TEXT)";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS notification";
		db.execSQL(sql);
		onCreate(db);
	}
	
	//插入rate=0及当前时间
	public void insert() {
		//获取当前时间
		Long timenow = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("rate", "0");
		// The Long goes into a TEXT column, so get_rate_time returns the millisecond count as a
		// string of digits.
		cv.put("ratetime", timenow);
		db.insert("notification", null, cv);
	}

	//返回rate的value
	public String get_rate(){
		Cursor result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String rate = "0";
		try {
			String sql = "SELECT rate FROM notification";
			result = db.rawQuery(sql, null);
			// Without ORDER BY, the first row is whichever one SQLite returns first; an empty
			// table keeps the default "0".
			if (result != null && result.moveToFirst()) {
				rate = result.getString(result.getColumnIndex("rate"));
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return rate;
	}

	//将rate的value更新为1
	public void update_rate(){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql ="UPDATE notification SET rate = '1'";
		db.execSQL(sql);
	}

	//查询ratetime的value
	public String get_rate_time(){
		String ratetime = null;
		Cursor result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			String sql = "SELECT ratetime FROM notification";
			result = db.rawQuery(sql, null);
			if (result != null && result.moveToFirst()) {
				ratetime = result.getString(result.getColumnIndex("ratetime"));
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return ratetime;
	}

	//将ratetime的value更新为当前时间
	public void update_rate_time(){
		//获取当前时间
		Long timenow = System.currentTimeMillis();
		SQLiteDatabase db = this.getWritableDatabase();
		// The millisecond value is concatenated as a quoted string literal; it holds only digits,
		// so it matches the form that insert stores.
		String sql ="UPDATE notification SET ratetime = '"+timenow+"'";
		db.execSQL(sql);
	}
}
