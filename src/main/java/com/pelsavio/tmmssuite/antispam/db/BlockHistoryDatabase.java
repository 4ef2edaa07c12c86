/*
 * Stores each blocked call or text as one row of a single SQLite table and reads the rows back per
 * type as display lines. addRecord and getRecords each open the database, run one statement and
 * close it again, so no connection is held between calls.
 */
package com.pelsavio.tmmssuite.antispam.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Blocked calls and text messages: type, number and time of each.
 */
public class BlockHistoryDatabase extends SQLiteOpenHelper {
    public static final int TYPE_CALL = 1;
    public static final int TYPE_SMS = 2;
    private static final String TABLE = "block_history";

    public BlockHistoryDatabase(Context context) {
        super(context, "block_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the only key, so a number blocked twice gives two rows. time is read back by
        // getRecords as milliseconds since the epoch.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so the recorded history is lost rather than carried
        // over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addRecord(int type, String number, long time) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("number", number);
        values.put("time", time);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE, null, values);
        db.close();
    }

    /** "number  date time" for each record of the type, newest first. */
    public List<String> getRecords(int type) {
        List<String> records = new ArrayList<String>();
        DateFormat format = DateFormat.getDateTimeInstance();
        SQLiteDatabase db = getReadableDatabase();
        // The type is bound as a string argument. A type with no rows, such as any value other
        // than TYPE_CALL or TYPE_SMS, gives an empty list.
        Cursor c = db.query(TABLE, new String[]{"number", "time"}, "type=?",
                new String[]{String.valueOf(type)}, null, null, "time DESC");
        while (c.moveToNext()) {
            records.add(c.getString(0) + "  " + format.format(new Date(c.getLong(1))));
        }
        c.close();
        db.close();
        return records;
    }
}
