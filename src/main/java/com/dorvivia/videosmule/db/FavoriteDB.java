/*
 * Keeps favorite performances in a SQLite table of performanceKey, title, artist, handle and cover
 * URL, each row with an autoincrement id. addFavorite inserts a row and check_favorite reports
 * whether a key is stored. delete removes a key's rows, and favoriteList returns every row newest
 * first as maps keyed by column name.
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

public class FavoriteDB extends SQLiteOpenHelper {
    private final static int VERSION = 1;
    private final static String DB_NAME = "com.dorvivia.videosmule_favorite.db";

    public FavoriteDB(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "performanceKey TEXT,"
                + "title TEXT,"
                + "artist TEXT,"
                + "handle TEXT,"
                + "coverUrl TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when VERSION rises above the version stored on the device.
        String sqlupdate = "DROP TABLE IF EXISTS favorite";
        db.execSQL(sqlupdate);
    }

    /**
     * Inserts without checking for an existing row, so adding the same performanceKey twice stores
     * two rows. check_favorite can tell whether the key is already present.
     */
    public void addFavorite(String performanceKey, String title, String artist, String handle, String coverUrl) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("performanceKey", performanceKey);
        contentValues.put("title", title);
        contentValues.put("artist", artist);
        contentValues.put("handle", handle);
        contentValues.put("coverUrl", coverUrl);
        db.insert("favorite", null, contentValues);
    }

    public ArrayList<HashMap<String, String>> favoriteList() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<HashMap<String, String>> favoriteItems = new ArrayList<>();

        try {
            // Highest id first, so the most recently added favorite comes first. Every value,
            // including id, is read as a string. An empty table gives an empty list.
            cursor = db.rawQuery("SELECT * FROM favorite ORDER BY id DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> favoriteMap = new HashMap<>();
                    favoriteMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    favoriteMap.put("performanceKey", cursor.getString(cursor.getColumnIndex("performanceKey")));
                    favoriteMap.put("title", cursor.getString(cursor.getColumnIndex("title")));
                    favoriteMap.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
                    favoriteMap.put("handle", cursor.getString(cursor.getColumnIndex("handle")));
                    favoriteMap.put("coverUrl", cursor.getString(cursor.getColumnIndex("coverUrl")));
                    favoriteItems.add(favoriteMap);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return favoriteItems;
    }

    public int count() {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries returns a long, and the cast assumes the count fits in an int.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, "favorite");
        return numRows;
    }

    /**
     * Returns the id of the first row with this key, or 0 when absent. Because AUTOINCREMENT ids
     * begin at 1, any nonzero result means the key is stored as a favorite.
     */
    public int check_favorite(String performanceKey) {
        int id = 0;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT id FROM favorite WHERE performanceKey = ? LIMIT 1", new String[]{String.valueOf(performanceKey)});
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Removes every row with this key, including duplicates left by repeated addFavorite calls.
     * Nothing happens if the key is absent.
     */
    public void delete(String performanceKey) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM favorite WHERE performanceKey = ?", new Object[]{performanceKey});
    }
}
