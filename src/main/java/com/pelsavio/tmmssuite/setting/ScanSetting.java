package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * The user's scan settings and the record of the last scan and the last pattern update, kept in the
 * "SCAN_SETTING" preferences.
 */
public class ScanSetting {
    private static final String PREFS_NAME = "SCAN_SETTING";
    private static final String KEY_EXTENDED_SCAN = "extended_scan";
    private static final String KEY_MITM_NOTIFICATION = "mitm_notification";
    private static final String KEY_MALICIOUS_CERT_SCAN = "malicious_cert_scan";
    private static final String KEY_ROGUE_ACCESS_NOTIFICATION = "rogue_access_notification";
    private static final String KEY_PATTERN_VERSION = "pattern_version";
    private static final String KEY_TRUSTED_APPS = "trusted_apps";
    private static final String KEY_RT_UPDATE = "rt_update";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    private static final String KEY_LAST_SCAN_TIME = "last_scan_time";
    private static final String KEY_LAST_SCAN_TYPE = "last_scan_type";
    private static final String KEY_LAST_SCAN_SOURCE = "last_scan_source";
    private static final String KEY_LAST_SCAN_COMPLETED = "last_scan_completed";
    private static final String KEY_SECURITY_SCAN_TYPE = "security_scan_type";

    private final SharedPreferences prefs;

    public ScanSetting(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** An extended scan also scans files on storage. */
    public boolean isExtendedScan() {
        return prefs.getBoolean(KEY_EXTENDED_SCAN, false);
    }

    public void setExtendedScan(boolean on) {
        prefs.edit().putBoolean(KEY_EXTENDED_SCAN, on).commit();
    }

    public boolean isMitmNotificationEnabled() {
        return prefs.getBoolean(KEY_MITM_NOTIFICATION, true);
    }

    public void setMitmNotificationEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_MITM_NOTIFICATION, on).commit();
    }

    public boolean isMaliciousCertScanEnabled() {
        return prefs.getBoolean(KEY_MALICIOUS_CERT_SCAN, true);
    }

    public void setMaliciousCertScanEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_MALICIOUS_CERT_SCAN, on).commit();
    }

    public boolean isRogueAccessNotificationEnabled() {
        return prefs.getBoolean(KEY_ROGUE_ACCESS_NOTIFICATION, true);
    }

    public void setRogueAccessNotificationEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_ROGUE_ACCESS_NOTIFICATION, on).commit();
    }

    /** "" until a pattern update stored one. */
    public String getPatternVersion() {
        return prefs.getString(KEY_PATTERN_VERSION, "");
    }

    public void setPatternVersion(String version) {
        prefs.edit().putString(KEY_PATTERN_VERSION, version).commit();
    }

    /** Package names the user trusts: a scan does not report them. */
    public Set<String> getTrustedApps() {
        return prefs.getStringSet(KEY_TRUSTED_APPS, Collections.<String>emptySet());
    }

    /** Scheduled pattern updates are on. */
    public boolean isRtUpdate() {
        return prefs.getBoolean(KEY_RT_UPDATE, true);
    }

    /** Epoch milliseconds as text of the last update that left an up-to-date pattern, "" if none. */
    public String getLastUpdateTime() {
        return prefs.getString(KEY_LAST_UPDATE_TIME, "");
    }

    public void setLastUpdateTime(String time) {
        prefs.edit().putString(KEY_LAST_UPDATE_TIME, time).commit();
    }

    /** Epoch milliseconds as text, "" when no scan ran yet. */
    public String getLastScanTime() {
        return prefs.getString(KEY_LAST_SCAN_TIME, "");
    }

    /** The ScanThread scan type of the last scan (bits of ScanThread.SCAN_*). */
    public int getLastScanType() {
        return prefs.getInt(KEY_LAST_SCAN_TYPE, 0);
    }

    /** The ScanThread source of the last scan (ScanThread.SOURCE_*). */
    public int getLastScanSource() {
        return prefs.getInt(KEY_LAST_SCAN_SOURCE, 0);
    }

    /** False while a scan runs and after one that was stopped before its end. */
    public boolean isLastScanCompleted() {
        return prefs.getBoolean(KEY_LAST_SCAN_COMPLETED, true);
    }

    /** Recorded when a scan starts: it counts as interrupted until it completes. */
    public void setLastScanStarted(String time, int type, int source) {
        prefs.edit().putString(KEY_LAST_SCAN_TIME, time).putInt(KEY_LAST_SCAN_TYPE, type)
                .putInt(KEY_LAST_SCAN_SOURCE, source).putBoolean(KEY_LAST_SCAN_COMPLETED, false).commit();
    }

    /** Records the end of a scan and the result categories it covered. */
    public void setLastScanCompleted(boolean completed, int securityScanType) {
        prefs.edit().putBoolean(KEY_LAST_SCAN_COMPLETED, completed)
                .putInt(KEY_SECURITY_SCAN_TYPE, securityScanType).commit();
    }

    /** Result categories the last scan covered: 1 virus, 2 app risk, 4 behaviour, 8 network. */
    public int getSecurityScanType() {
        return prefs.getInt(KEY_SECURITY_SCAN_TYPE, 0);
    }
}
