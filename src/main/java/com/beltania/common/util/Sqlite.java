/*
 * A SQLiteOpenHelper over "beltania_sdk.db", version 1, whose two tables are created on first
 * open. Notification rows are keyed by id and replaced when an id repeats; LocalNotification reads
 * them to decide whether an alarm still posts. Top-up rows are keyed by trans token, looked up by
 * token or txn_id, and deleted by token. Each method opens the database through
 * getReadableDatabase or getWritableDatabase, and the caller closes the helper, as
 * LocalNotification does.
 */
package com.beltania.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltania.sdk.model.IGTopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's local rows: scheduled notifications, and top-up transactions keyed by their trans
 * token until the server has completed them.
 */
public class Sqlite extends SQLiteOpenHelper {
    private static final String NOTIFICATION = "notification";
    private static final String TOPUP = "topup";

    public Sqlite(Context context) {
        super(context, "beltania_sdk.db", null, 1);
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + NOTIFICATION + " (id TEXT PRIMARY KEY, time INTEGER, title TEXT, message TEXT)");
        db.execSQL("CREATE TABLE " + TOPUP + " (trans_token TEXT PRIMARY KEY, txn_id TEXT, itemcode TEXT,"
                + " characterid TEXT, serverid TEXT, time INTEGER)");
    }

    /**
     * Empty, so raising the version passed to super leaves the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertNotification(long time, String id, String title, String message) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("time", time);
        values.put("title", title);
        values.put("message", message);
        // CONFLICT_REPLACE makes scheduling the same id twice overwrite the earlier row instead of
        // failing on the primary key.
        getWritableDatabase().insertWithOnConflict(NOTIFICATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isNotificationExist(String id) {
        // Counts matching rows with a bound argument and answers true for one or more.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), NOTIFICATION, "id = ?", new String[]{id}) > 0;
    }

    public List<String> getNotificationIds() {
        List<String> ids = new ArrayList<String>();
        Cursor c = getReadableDatabase().query(NOTIFICATION, new String[]{"id"}, null, null, null, null, null);
        while (c.moveToNext()) ids.add(c.getString(0));
        c.close();
        return ids;
    }

    /**
     * Deletes every notification row, so every alarm that fires afterwards is dropped by
     * LocalNotification.
     */
    public void clearNotification() {
        getWritableDatabase().delete(NOTIFICATION, null, null);
    }

    public boolean insert(IGTopup topup) {
        ContentValues values = new ContentValues();
        values.put("trans_token", topup.getTransToken());
        values.put("txn_id", topup.txn_id);
        values.put("itemcode", topup.itemcode);
        values.put("characterid", topup.character_id);
        values.put("serverid", topup.serverid);
        // The insert time, in epoch milliseconds.
        values.put("time", System.currentTimeMillis());
        // Plain insert does not replace, so a repeated trans token fails the primary key and this
        // returns false.
        return getWritableDatabase().insert(TOPUP, null, values) != -1;
    }

    public boolean isTxnIDExist(String txn_id) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TOPUP, "txn_id = ?", new String[]{txn_id}) > 0;
    }

    /** The transaction stored under trans_token, or null. */
    public HashMap<String, String> get(String trans_token) {
        Cursor c = getReadableDatabase().query(TOPUP, null, "trans_token = ?", new String[]{trans_token}, null, null, null);
        try {
            // An unknown token gives null, not an empty map.
            if (!c.moveToFirst()) return null;
            HashMap<String, String> row = new HashMap<String, String>();
            for (String column : new String[]{"itemcode", "characterid", "serverid", "txn_id", "time"}) {
                // Every value is read as a string, time included. getColumnIndexOrThrow throws if
                // a column is absent.
                row.put(column, c.getString(c.getColumnIndexOrThrow(column)));
            }
            return row;
        } finally {
            c.close();
        }
    }

    public void delete(String token) {
        getWritableDatabase().delete(TOPUP, "trans_token = ?", new String[]{token});
    }
}
