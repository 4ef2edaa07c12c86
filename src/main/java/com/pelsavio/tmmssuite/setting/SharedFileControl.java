package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;

/**
 * Values shared between the app's screens and services, in the preference file SHARED_FILE:
 * the last pattern update result reported to the server and the last downloaded product update.
 * initialize(Context) must run first.
 */
public class SharedFileControl {
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("SHARED_FILE", Context.MODE_PRIVATE);
    }

    /** True while the engine holds no pattern yet. */
    public static boolean isPatternNeverUpdated() {
        return !MarsSdkEngineManager.hasPattern();
    }

    /** The result code of the last pattern update (MarsSdkEngineManager.updatePatternAuto). */
    public static void setLastUpdateResult(int result) {
        prefs.edit().putInt("lastUpdateResult", result).commit();
    }

    /** "yyyy-MM-dd HH:mm:ss" of the last pattern update, "" if none. */
    public static String getLastUpdateTime() {
        return prefs.getString("lastUpdateTime", "");
    }

    public static void setLastUpdateTime(String time) {
        prefs.edit().putString("lastUpdateTime", time).commit();
    }

    /** Version of the last product update downloaded, "" if none. */
    public static String getLastVersion() {
        return prefs.getString("lastVersion", "");
    }

    public static void setLastVersion(String version) {
        prefs.edit().putString("lastVersion", version).commit();
    }

    /** Size in bytes of the last product update downloaded, -1 if none. */
    public static int getDownloadedSize() {
        return prefs.getInt("downloadedSize", -1);
    }

    public static void setDownloadedSize(int size) {
        prefs.edit().putInt("downloadedSize", size).commit();
    }
}
