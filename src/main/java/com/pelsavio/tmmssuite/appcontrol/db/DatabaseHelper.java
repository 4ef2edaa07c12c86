/*
 * Creates the SQLite tables for the installed apps and the blocked apps when the database is first
 * opened; the version stays 1 and upgrades do nothing.
 */
package com.pelsavio.tmmssuite.appcontrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app control database: the installed apps with their categories, and the blocked apps.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "app_control.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // PackageName is UNIQUE in both tables, so a second row for the same package conflicts
        // instead of duplicating.
        db.execSQL("CREATE TABLE installed_app_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, AppName TEXT,"
                + " PackageName TEXT UNIQUE, Version INTEGER, BehaviourCategory TEXT, ContentCategory TEXT)");
        db.execSQL("CREATE TABLE blocked_app_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " PackageName TEXT UNIQUE, AppName TEXT)");
    }

    /**
     * Runs only when DATABASE_VERSION rises, and onCreate runs only for a new database file, so a
     * schema change needs both a higher version and code here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
