/*
 * SQLite store of JSON strings, one per row, addressed by the autoincrement id. The schema is
 * version 1 and has no upgrade steps.
 */
package com.melvetro.ovpn.tunnel.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** One table of (id, json) rows. */
public class ConfigDataBase extends SQLiteOpenHelper {
    public ConfigDataBase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT the first inserted row gets id 1, which is the row OpenVPNClientBase
        // reads its lists from.
        db.execSQL("CREATE TABLE data (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertData(String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        getWritableDatabase().insert("data", null, values);
    }

    /**
     * An id with no row updates nothing and reports no error.
     */
    public void updateData(String id, String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        getWritableDatabase().update("data", values, "id = ?", new String[]{id});
    }

    /** The json of row id, null when there is none. */
    public String getData(String id) {
        // Binding id as an argument keeps it out of the SQL text, and try-with-resources closes
        // the cursor on every path.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM data WHERE id = ?", new String[]{id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
