package com.pelsavio.tmmssuite.status;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.enterprise.util.RootDetector;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Keeps the device status (root and USB debugging) in "STATUS_SHARED" for the status screen.
 */
public class StatusManager {
    private static final String LOG_TAG = LogTagUtil.getTag(StatusManager.class);
    public static final String STATUS_SHARED = "STATUS_SHARED";
    public static final String KEY_ROOT_STATUS = "KEY_ROOT_STATUS";
    public static final String KEY_ADB_STATUS = "KEY_ADB_STATUS";
    public static final String KEY_UPDATE_TIME = "KEY_UPDATE_TIME";

    public static void update(Context context) {
        RootDetector.RootStatus root = RootDetector.getStatus();
        int adb = DeviceInfoHelper.getAdbStatus(context);
        Log.d(LOG_TAG, "root " + root + ", adb " + adb);
        context.getSharedPreferences(STATUS_SHARED, Context.MODE_PRIVATE).edit()
                .putString(KEY_ROOT_STATUS, root.name())
                .putInt(KEY_ADB_STATUS, adb)
                .putLong(KEY_UPDATE_TIME, System.currentTimeMillis())
                .commit();
    }
}
