/*
 * Persists a list of user accounts in SQLite, each row holding accountId, picUrl, handle and app
 * plus an autoincrement id. add inserts a row, and check returns the id of a row with a given
 * accountId, or 0. count and list read the table, list in insertion order, and delete removes
 * every row with a given accountId. add does not look for an existing accountId; check answers
 * that question.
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

public class UserListDB extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private static final String DB_NAME = "com.dorvivia.videosmule_userlist.db";
	
	public UserListDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE userlist " +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"accountId TEXT," +
				"picUrl TEXT," +
				"handle TEXT," +
                "app TEXT)";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS userlist";
		db.execSQL(sql);
	}
	
	//添加用户到列表
	public void add(String accountId, String picUrl, String handle) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("accountId", accountId);
		cv.put("picUrl", picUrl);
		cv.put("handle", handle);
		// app is not put here, so rows added by this method read back in list with a null app.
		db.insert("userlist", null, cv);
	}
	
	//检查用户是否在列表
	public int check(String accountId) {
		Cursor result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		int id = 0;
		try {
			String sql = "SELECT id FROM userlist WHERE accountId = ? LIMIT 1";
			// String.valueOf turns a null accountId into the text "null", so the bound parameter
			// is never null.
			result = db.rawQuery(sql, new String[]{String.valueOf(accountId)});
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
	
    //用户列表计数
    public int count(){
    	SQLiteDatabase db = this.getReadableDatabase();
    	int num = (int) DatabaseUtils.queryNumEntries(db, "userlist");
        return num;
    }
	
	//返回用户列表ArrayList
	public ArrayList<HashMap<String, String>> list(){
		Cursor result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<HashMap<String, String>> userItems = new ArrayList<HashMap<String, String>>();
		try {
			// ASC keeps insertion order, oldest first, the reverse of the history list's ordering.
			result = db.rawQuery("SELECT * FROM userlist ORDER BY id ASC", null);
			if (result != null && result.moveToFirst()) {
				while (!result.isAfterLast()) {
					HashMap<String, String> map = new HashMap<String, String>();
					// The id column is not copied into the map, so entries are identified by
					// accountId.
					map.put("accountId", result.getString(result.getColumnIndex("accountId")));
					map.put("picUrl", result.getString(result.getColumnIndex("picUrl")));
					map.put("handle", result.getString(result.getColumnIndex("handle")));
                    map.put("app", result.getString(result.getColumnIndex("app")));
					userItems.add(map);
					result.moveToNext();
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return userItems;
	}
	
	//删除用户
	public void delete(String accountId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes all rows matching the accountId, so duplicates added by add are removed
		// together.
		String sql = "DELETE FROM userlist WHERE accountId = ?";
		db.execSQL(sql, new Object[]{String.valueOf(accountId)});
	}
	
}
