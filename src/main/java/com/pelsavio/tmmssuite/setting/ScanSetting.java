package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * The user's scan settings, kept in the "SCAN_SETTING" preferences.
 */
public class ScanSetting {
    private static final String PREFS_NAME = "SCAN_SETTING";
    private static final String KEY_EXTENDED_SCAN = "extended_scan";
    private static final String KEY_MITM_NOTIFICATION = "mitm_notification";
    private static final String KEY_MALICIOUS_CERT_SCAN = "malicious_cert_scan";
    private static final String KEY_ROGUE_ACCESS_NOTIFICATION = "rogue_access_notification";
    private static final String KEY_PATTERN_VERSION = "pattern_version";
    private static final String KEY_TRUSTED_APPS = "trusted_apps";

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
}
