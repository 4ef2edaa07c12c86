/*
 * Stores per-app category data and a list of blocked apps in two SQLite tables,
 * `installed_app_list` and `blocked_app_list`, through one writable database handle shared by the
 * whole process. Every public method is synchronized on the single instance, so calls from
 * different threads run one at a time. Query methods that return a Cursor leave it open for the
 * caller to close. The internal existence checks close their own cursors.
 */
package com.pelsavio.tmmssuite.appcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class AppControlDatabase {
	private static final String LOG_TAG = "AppControlDatabase";

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static AppControlDatabase instance;

	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper = null;

	/**
	 * The database is opened writable at construction, so a failure to open it surfaces from the
	 * first getInstance call.
	 */
	private AppControlDatabase(Context context) {
		this.dbHelper = new DatabaseHelper(context);
		this.database = dbHelper.getWritableDatabase();
	}

	/**
	 * Only the first caller's context is used to build the helper; contexts passed on later calls
	 * are ignored.
	 */
	public synchronized static AppControlDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AppControlDatabase(context);
		}
		return instance;
	}

	/**
	 * Returns every column of the matching rows; the caller owns the cursor and must close it.
	 */
	public synchronized Cursor queryAppByPackageName(String packageName) {

		String tableName = "installed_app_list";

		String whereClause = "PackageName" + "=?";
		String[] whereArgs = { packageName };
		return database.query(tableName, null, whereClause, whereArgs, null, null,
				null);
	}
	
	/**
	 * Any query exception is swallowed and null is returned, so callers must handle a null cursor.
	 */
	public synchronized Cursor queryInstalledApps() {
		
		String tableName = "installed_app_list";
		String[] projection = new String[]{"PackageName", "BehaviourCategory", "ContentCategory"};
		
		Cursor c = null;
		try{
			c = database.query(tableName, projection, null, null,
				null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return c;
	}
	
	/**
	 * categories must hold at least two entries: index 0 goes to BehaviourCategory and index 1 to
	 * ContentCategory, so ["game", "social"] stores game and social. A shorter list throws before
	 * the try block, so the exception reaches the caller.
	 */
	public synchronized void upsertAppCategory(Context context, PackageInfo pInfo, ArrayList<String> categories) {
		
		String tableName = "installed_app_list";

		ContentValues values = new ContentValues();
		values.put("AppName",
				pInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
		values.put("PackageName", pInfo.packageName);
		values.put("Version", pInfo.versionCode);
		values.put("BehaviourCategory",
				categories.get(0));
		values.put("ContentCategory",
				categories.get(1));

		Cursor c = null;
		// update if the entry exists
		String whereClause = "PackageName" + "=?";
		String[] whereArgs = { pInfo.packageName };
		
		try{ 
			// Upsert by lookup: one or more rows with this package name get updated, otherwise a
			// new row is inserted.
			c = database.query(tableName, new String[]{"PackageName"}, whereClause, whereArgs, null, null, null);
			if (c != null && c.getCount() >= 1) {
				database.update(tableName, values, whereClause, whereArgs);
			} else {
				Log.d(LOG_TAG, pInfo.packageName + "'s category" + categories);
				// entry does not exist
				database.insert(tableName, null, values);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}
	
	public synchronized Cursor queryBlockedApps() {

		String tableName = "blocked_app_list";

		return database.query(tableName, new String[] {"_id", "PackageName", "AppName"}, null,
				null, null, null, null);
	}
	
	/**
	 * Returns how many blocked entries still belong to installed packages: with 5 rows of which 2
	 * are uninstalled, both are deleted and 3 is returned.
	 */
	public synchronized int cleanUpBlockedApps(Context context) {
		PackageManager pm = context.getPackageManager();
		int count = 0;
		
		Cursor cr = queryBlockedApps();
		try {
			if (cr != null) {
				count = cr.getCount();
			}
			while (cr.moveToNext()) {
				int colId = cr
						.getColumnIndex("PackageName");
				String packageName = cr.getString(colId);

				try {
					// Used only as an installed check; NameNotFoundException means the package is
					// gone, so its row is removed and the count lowered.
					pm.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					deleteBlockedApp(packageName);
					count--;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		
		return count;
	}
	
	public synchronized void deleteBlockedApp(String packageName) {
		String tableName = "blocked_app_list";
		String[] whereArgs = { packageName };
		String whereClause = "PackageName" + "=?";

		database.delete(tableName, whereClause, whereArgs);
	}
	
	/**
	 * A null where clause makes delete remove every row of the table.
	 */
	public synchronized void deleteAllBlockedApps() {
		String tableName = "blocked_app_list";
		String[] whereArgs = null;
		String whereClause = null;

		database.delete(tableName, whereClause, whereArgs);
	}
	
	public synchronized void addBlockedApp(String packageName, String appName) {
		String tableName = "blocked_app_list";
		ContentValues values = new ContentValues();
		values.put("PackageName", packageName);
		values.put("AppName", appName);

		// An app that is already blocked is left untouched, so its stored AppName is not
		// overwritten.
		if (!isBlockedApp(packageName)) {
			database.replace(tableName, null, values);
		}
	}
	
	public synchronized boolean isBlockedApp(String packageName) {
		String tableName = "blocked_app_list";
		Cursor cursor = database.query(tableName,
				new String[] {"PackageName"},
				"PackageName" + "=?",
				new String[] {packageName}, null, null, null);
		boolean result = false;
		try {
			// True as soon as at least one matching row exists.
			if (cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
}
