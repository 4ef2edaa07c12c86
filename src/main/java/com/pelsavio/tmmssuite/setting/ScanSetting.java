package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scan settings and the record of the last scan and the last pattern update, kept in the
 * preference file SCAN_SETTING.
 */
public class ScanSetting {
    private static final String PREFS_NAME = "SCAN_SETTING";
    private final SharedPreferences prefs;

    public ScanSetting(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Epoch milliseconds as text, "" when no scan ran yet. */
    public String getLastScanTime() {
        return prefs.getString("lastScanTime", "");
    }

    /** The ScanThread scan type of the last scan (bits of ScanThread.SCAN_*). */
    public int getLastScanType() {
        return prefs.getInt("lastScanType", 0);
    }

    /** The ScanThread source of the last scan (ScanThread.SOURCE_*). */
    public int getLastScanSource() {
        return prefs.getInt("lastScanSource", 0);
    }

    /** False while a scan runs and after one that was stopped before its end. */
    public boolean isLastScanCompleted() {
        return prefs.getBoolean("lastScanCompleted", true);
    }

    /** Recorded when a scan starts: it counts as interrupted until it completes. */
    public void setLastScanStarted(String time, int type, int source) {
        prefs.edit().putString("lastScanTime", time).putInt("lastScanType", type)
                .putInt("lastScanSource", source).putBoolean("lastScanCompleted", false).commit();
    }

    /** Records the end of a scan and the result categories it covered. */
    public void setLastScanCompleted(boolean completed, int securityScanType) {
        prefs.edit().putBoolean("lastScanCompleted", completed)
                .putInt("securityScanType", securityScanType).commit();
    }

    /** Result categories the last scan covered: 1 virus, 2 app risk, 4 behaviour, 8 network. */
    public int getSecurityScanType() {
        return prefs.getInt("securityScanType", 0);
    }

    /** An extended scan also scans the APK files on storage. */
    public boolean isExtendedScan() {
        return prefs.getBoolean("extendedScan", true);
    }

    public void setExtendedScan(boolean extended) {
        prefs.edit().putBoolean("extendedScan", extended).commit();
    }

    /** Scheduled pattern updates are on. */
    public boolean isRtUpdate() {
        return prefs.getBoolean("rtUpdate", true);
    }

    public void setRtUpdate(boolean on) {
        prefs.edit().putBoolean("rtUpdate", on).commit();
    }

    public boolean isMitmNotificationEnabled() {
        return prefs.getBoolean("mitmNotification", true);
    }

    public void setMitmNotificationEnabled(boolean on) {
        prefs.edit().putBoolean("mitmNotification", on).commit();
    }

    public boolean isMaliciousCertScanEnabled() {
        return prefs.getBoolean("maliciousCertScan", true);
    }

    public void setMaliciousCertScanEnabled(boolean on) {
        prefs.edit().putBoolean("maliciousCertScan", on).commit();
    }

    public boolean isRogueAccessNotificationEnabled() {
        return prefs.getBoolean("rogueAccessNotification", true);
    }

    public void setRogueAccessNotificationEnabled(boolean on) {
        prefs.edit().putBoolean("rogueAccessNotification", on).commit();
    }

    /** Epoch milliseconds as text of the last update that left an up-to-date pattern, "" if none. */
    public String getLastUpdateTime() {
        return prefs.getString("lastUpdateTime", "");
    }

    public void setLastUpdateTime(String time) {
        prefs.edit().putString("lastUpdateTime", time).commit();
    }

    public void setPatternVersion(String version) {
        prefs.edit().putString("patternVersion", version).commit();
    }
}
