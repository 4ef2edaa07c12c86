/*
 * Serves content-provider calls from one in-memory SQLite table shaped like the SMS inbox. Query,
 * insert and delete all act on that table whatever the URI path. Insert returns the given URI with
 * the new row id appended; update changes nothing and getType returns null.
 */
package com.pelsavio.tmmssuite.enterprise.magicsms.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Test stand-in for the system "sms" provider: one in-memory table, every path on it. */
public class TestSmsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so each new provider starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " person INTEGER, read INTEGER, body TEXT, date INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("sms", projection, selection, args, null, null, order);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // db.insert returns -1 on failure, and that value would then end up as the appended path
        // segment.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
