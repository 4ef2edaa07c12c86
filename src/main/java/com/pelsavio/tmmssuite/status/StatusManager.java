/*
 * Each update call asks RootDetector for the current root status and stores that enum constant's
 * name as text under KEY_ROOT_STATUS in the private STATUS_SHARED preferences.
 */
package com.pelsavio.tmmssuite.status;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.RootDetector;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Keeps the device's root status in "STATUS_SHARED"; the Status tab shows it.
 */
public class StatusManager {
    private static final String LOG_TAG = LogTagUtil.getTag(StatusManager.class);
    public static final String STATUS_SHARED = "STATUS_SHARED";
    public static final String KEY_ROOT_STATUS = "KEY_ROOT_STATUS";

    public static void update(Context context) {
        RootDetector.RootStatus root = RootDetector.getStatus();
        Log.d(LOG_TAG, "root status " + root);
        // commit writes synchronously, so a reader right after update sees the new name; name()
        // stores the exact constant spelling.
        context.getSharedPreferences(STATUS_SHARED, Context.MODE_PRIVATE).edit()
                .putString(KEY_ROOT_STATUS, root.name()).commit();
    }
}
