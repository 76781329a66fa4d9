/*
 * Stores a play history of performances in a local SQLite table, one row per addHistory call,
 * keyed by an autoincrementing id that records insertion order. historyList reads every row newest
 * first as string maps. count and check_history let a caller test the table's size and whether a
 * performanceKey is stored, and deleteOld trims the row with the smallest id. Each method opens
 * the database through the helper itself, so the only set-up needed is a valid Context.
 */
package com.dorvivia.videosmule.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryDB extends SQLiteOpenHelper {
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on
	 * existing installs.
	 */
	private static final int VERSION = 1;
	private static final String DB_NAME = "com.dorvivia.videosmule_history.db";
	
	public HistoryDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE history " +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"performanceKey TEXT," +
				"title TEXT," +
				"artist TEXT," +
				"handle TEXT," +
				"coverUrl TEXT)";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS history";
		db.execSQL(sql);
	}
	
	//添加播放记录
	public void addHistory(String performanceKey, String title, String artist, String handle, String coverUrl) {
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("performanceKey", performanceKey);
		cv.put("title", title);
		cv.put("artist", artist);
		cv.put("handle", handle);
		cv.put("coverUrl", coverUrl);
		// Duplicates are not checked here; check_history is how a caller can tell whether the
		// performanceKey is already stored.
		db.insert("history", null, cv);
	}

	//播放记录列表
	public ArrayList<HashMap<String, String>> historyList(){
		Cursor result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<HashMap<String, String>> historyItems = new ArrayList<HashMap<String, String>>();
		try {
			// ORDER BY id DESC puts the most recently added row first, e.g. ids 1, 2, 3 come back
			// as 3, 2, 1.
			result = db.rawQuery("SELECT * FROM history ORDER BY id DESC", null);
			if (result != null && result.moveToFirst()) {
				while (!result.isAfterLast()) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Every value, including the integer id, is read as a string, so the maps hold
					// only strings, and a NULL column becomes a null value.
					map.put("id", result.getString(result.getColumnIndex("id")));
					map.put("performanceKey", result.getString(result.getColumnIndex("performanceKey")));
					map.put("title", result.getString(result.getColumnIndex("title")));
                    map.put("artist", result.getString(result.getColumnIndex("artist")));
                    map.put("handle", result.getString(result.getColumnIndex("handle")));
                    map.put("coverUrl", result.getString(result.getColumnIndex("coverUrl")));
					historyItems.add(map);
					result.moveToNext();
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return historyItems;
	}
	
    //播放记录计数
    public int count(){
    	SQLiteDatabase db = this.getReadableDatabase();
    	int num = (int) DatabaseUtils.queryNumEntries(db, "history");
        return num;
    }

	//检查歌曲是否在播放记录
	public int check_history(String performanceKey){
		Cursor result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// 0 serves as the not-found result, since AUTOINCREMENT ids start at 1.
		int id = 0;
		try {
			String sql = "SELECT id FROM history WHERE performanceKey = ? LIMIT 1";
			result = db.rawQuery(sql, new String[]{String.valueOf(performanceKey)});
			if (result != null && result.moveToFirst()) {
				id = result.getInt(0);
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return id;
	}
	
	//删除最旧的记录
	public void deleteOld(){
		SQLiteDatabase db = this.getWritableDatabase();
		// The subquery picks the single smallest id, the earliest inserted row still present; on
		// an empty table it matches nothing and deletes nothing.
		String sql = "DELETE FROM history WHERE id IN " +
				"(SELECT id FROM history ORDER BY id ASC LIMIT 1)";
		db.execSQL(sql);
	}
	
}
