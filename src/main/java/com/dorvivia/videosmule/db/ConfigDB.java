/*
 * Stores app settings in a one-table SQLite database that holds an admob timestamp and a download
 * path. insert writes a row with the current time in milliseconds and the public Downloads
 * directory. The getters read the first row, while both update methods rewrite every row. Values
 * saved through the update methods are kept only once insert has created a row.
 */
package com.dorvivia.videosmule.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class ConfigDB extends SQLiteOpenHelper {
    private final static int VERSION = 1;
    private final static String DB_NAME = "com.dorvivia.videosmule_config.db";
    /**
     * Resolved each time an instance is built. It is used both as the path that insert stores and
     * as the fallback when no row exists.
     */
    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    String dirpath = path.toString();

    public ConfigDB(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE config (admob INTEGER DEFAULT 0,path TEXT)";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when VERSION rises above the version stored on the device.
        String sqlupdate = "DROP TABLE IF EXISTS config";
        db.execSQL(sqlupdate);
    }

    public void insert() {
        Long timenow = System.currentTimeMillis();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The admob column receives a wall-clock time in milliseconds, even though it is declared
        // with DEFAULT 0.
        contentValues.put("admob", timenow);
        contentValues.put("path", dirpath);

        db.insert("config", null, contentValues);
    }

    public String get_path() {
        String dbpath = dirpath;

        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT path FROM config", null);
            // With no row yet, the Downloads path computed for this instance is returned instead.
            if (cursor != null && cursor.moveToFirst()) {
                dbpath = cursor.getString(cursor.getColumnIndex("path"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dbpath;
    }
    
    public Long get_admob() {
        // Stays null when the table is empty, so callers must check for null before unboxing.
        Long dbtime = null;

        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT admob FROM config", null);
            if (cursor != null && cursor.moveToFirst()) {
                dbtime = cursor.getLong(cursor.getColumnIndex("admob"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dbtime;
    }

    public void update_admob() {
        Long timenow = System.currentTimeMillis();

        SQLiteDatabase db = getWritableDatabase();

        // No WHERE clause, so the current time is written to every row. With an empty table
        // nothing is stored.
        db.execSQL("UPDATE config SET admob = '" + timenow + "'");
    }

    public void update_path(String path) {
        SQLiteDatabase db = getWritableDatabase();

        // This also updates every row. With an empty table nothing is stored, and get_path keeps
        // returning the default.
        db.execSQL("UPDATE config SET path = ?", new Object[]{path});
    }
}
