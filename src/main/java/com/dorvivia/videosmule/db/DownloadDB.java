/*
 * Tracks file downloads in a SQLite table whose rows are matched by a caller-supplied fileid,
 * alongside an autoincrement id. addDownload creates a row in state INITIALIZE. updateState then
 * moves it along, and the other update methods fill in its columns, all matched on fileid. The
 * readers either turn rows into string maps for lists and playlists, or return single columns.
 * Per-file lookups take the first match with LIMIT 1 and fall back to a default or an empty result
 * when nothing matches.
 */
package com.dorvivia.videosmule.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadDB extends SQLiteOpenHelper {
    private final static int VERSION = 1;
    private final static String DB_NAME = "com.dorvivia.videosmule_download.db";

    public DownloadDB(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // state holds text such as INITIALIZE, DOWNLOADING or FINISHED, and the queries below
        // compare it exactly. msg holds text that get_msg reads back.
        String sql = "CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "fileid TEXT,"
                + "url TEXT,"
                + "filename TEXT,"
                + "thumb TEXT,"
                + "size INTEGER,"
                + "path TEXT,"
                + "state TEXT,msg TEXT,"
                + "type TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sqlupdate = "DROP TABLE IF EXISTS download";
        db.execSQL(sqlupdate);
    }

    /**
     * size arrives as text. Under the column's INTEGER affinity, numeric text such as "1024" is
     * stored as the integer 1024, which get_size later reads as a long. msg is not set here, so it
     * starts as NULL.
     */
    public void addDownload(String fileid, String url, String filename, String thumb, String size, String path, String type) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("fileid", fileid);
        contentValues.put("url", url);
        contentValues.put("filename", filename);
        contentValues.put("thumb", thumb);
        contentValues.put("size", size);
        contentValues.put("path", path);
        contentValues.put("state", "INITIALIZE");
        contentValues.put("type", type);
        db.insert("download", null, contentValues);
    }

    /**
     * Returns the fileid of every row whose state is exactly DOWNLOADING, in no set order. Returns
     * an empty list when there are none.
     */
    public ArrayList<String> downloadProgress() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<String> listprogress = new ArrayList<>();

        try {
            cursor = db.rawQuery("SELECT fileid FROM download WHERE state = 'DOWNLOADING'", null);
            // moveToFirst returns false on an empty result, which skips the loop. The loop
            // otherwise advances until the cursor passes the last row.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    listprogress.add(cursor.getString(cursor.getColumnIndex("fileid")));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listprogress;
    }

    public ArrayList<HashMap<String, String>> downloadList() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<HashMap<String, String>> downloadItems = new ArrayList<>();

        try {
            // Highest id first, so the most recently added download heads the list. Every column,
            // including id and size, comes back as a string.
            cursor = db.rawQuery("SELECT * FROM download ORDER BY id DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> downloadMap = new HashMap<>();
                    downloadMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    downloadMap.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
                    downloadMap.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                    downloadMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                    downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                    downloadMap.put("path", cursor.getString(cursor.getColumnIndex("path")));
                    downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                    downloadMap.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
                    downloadMap.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    downloadItems.add(downloadMap);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadItems;
    }

    public ArrayList<HashMap<String, String>> getPlayListVideo() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<HashMap<String, String>> playlistItems = new ArrayList<>();

        try {
            // Reads only rows that are FINISHED and of type video.
            cursor = db.rawQuery("SELECT filename, path, thumb FROM download WHERE state= 'FINISHED' AND type = 'video' ORDER BY id DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    // A row is dropped if path + "/" + filename no longer exists on disk. For
                    // example, path /sdcard/Download and filename a.mp4 give the checked and
                    // returned filepath /sdcard/Download/a.mp4.
                    if (new File(path + "/" + filename).exists()) {
                        HashMap<String, String> listMap = new HashMap<>();
                        listMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                        listMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                        listMap.put("filepath", path + "/" + filename);
                        playlistItems.add(listMap);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playlistItems;
    }

    public ArrayList<HashMap<String, String>> getPlayListAudio() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<HashMap<String, String>> playlistItems = new ArrayList<>();

        try {
            // Unlike getPlayListVideo, this query has no type condition, so every finished row
            // whose file exists is returned, whatever its type.
            cursor = db.rawQuery("SELECT filename, path, thumb FROM download WHERE state= 'FINISHED' ORDER BY id DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    if (new File(path + "/" + filename).exists()) {
                        HashMap<String, String> listMap = new HashMap<>();
                        listMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                        listMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                        listMap.put("filepath", path + "/" + filename);
                        playlistItems.add(listMap);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playlistItems;
    }

    public HashMap<String, String> getDataDownload(String fileid) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        HashMap<String, String> downloadMap = new HashMap<>();

        try {
            // Fills the map from the first matching row only. An unknown fileid gives an empty
            // map, not null.
            cursor = db.rawQuery("SELECT * FROM download WHERE fileid= ?", new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                downloadMap.put("id", cursor.getString(cursor.getColumnIndex("id")));
                downloadMap.put("fileid", cursor.getString(cursor.getColumnIndex("fileid")));
                downloadMap.put("url", cursor.getString(cursor.getColumnIndex("url")));
                downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                downloadMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                downloadMap.put("path", cursor.getString(cursor.getColumnIndex("path")));
                downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                downloadMap.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
                downloadMap.put("type", cursor.getString(cursor.getColumnIndex("type")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadMap;
    }

    public int count() {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries returns a long, and the cast assumes the count fits in an int.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, "download");
        return numRows;
    }

    /**
     * Each update method changes every row with the given fileid and does nothing when no row
     * matches.
     */
    public void updateSize(String fileid, String size) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE download SET size = ? WHERE fileid = ?", new Object[]{size, fileid});
    }

    public void updatePath(String fileid, String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE download SET path = ? WHERE fileid = ?", new Object[]{path, fileid});
    }

    public void updateMsg(String fileid, String msg) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE download SET msg = ? WHERE fileid = ?", new Object[]{msg, fileid});
    }

    /**
     * Argument order differs from updateSize, updatePath and updateMsg: here the state comes
     * first, then the fileid.
     */
    public void updateState(String state, String fileid) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE download SET state = ? WHERE fileid = ?", new Object[]{state, fileid});
    }

    /**
     * Like updateState, this takes the new value first and the fileid second.
     */
    public void updateUrl(String url, String fileid) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE download SET url = ? WHERE fileid = ?", new Object[]{url, fileid});
    }

    /**
     * Returns the id of the first row with this fileid, or 0 when there is none. AUTOINCREMENT ids
     * start at 1, so 0 means the fileid is not recorded.
     */
    public int check_download(String fileid) {
        int id = 0;

        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT id FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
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

    public String get_status(String fileid) {
        // Returned when no row matches. It is the same value addDownload stores, so an unknown
        // fileid and a newly added download return the same state.
        String state = "INITIALIZE";

        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT state FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                state = cursor.getString(cursor.getColumnIndex("state"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return state;
    }

    public String get_msg(String fileid) {
        // Returned only when no row matches. A matching row whose msg was never set yields null
        // instead.
        String msg = "Unknow Error";

        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT msg FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                msg = cursor.getString(cursor.getColumnIndex("msg"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return msg;
    }

    public Long get_size(String fileid) {
        // Null means no row matched this fileid.
        Long size = null;

        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT size FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(cursor.getColumnIndex("size"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return size;
    }

    /**
     * Returns the two values needed to build the file's location, or an empty map for an unknown
     * fileid.
     */
    public HashMap<String, String> get_filename_path(String fileid) {
        Cursor cursor = null;
        HashMap<String, String> downloadMap = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT filename, path FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                downloadMap.put("path", cursor.getString(cursor.getColumnIndex("path")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadMap;
    }

    public void delete(String fileid) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with this fileid. Any downloaded file on disk is not touched here.
        db.execSQL("DELETE FROM download WHERE fileid = ?", new Object[]{fileid});
    }

    /**
     * Gathers the location, state and size for one fileid, all as strings, or returns an empty map
     * when nothing matches.
     */
    public HashMap<String, String> get_finished_status(String fileid) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        HashMap<String, String> downloadMap = new HashMap<>();

        try {
            cursor = db.rawQuery("SELECT filename, path, state, size FROM download WHERE fileid = ? LIMIT 1", new String[]{String.valueOf(fileid)});
            if (cursor != null && cursor.moveToFirst()) {
                downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                downloadMap.put("path", cursor.getString(cursor.getColumnIndex("path")));
                downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadMap;
    }
}
