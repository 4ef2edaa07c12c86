package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

/**
 * The policy the MDM server sent, kept in the private "POLICY_SHARED" preferences. The policy
 * sync (PolicySync) writes these values; the rest of the app reads them here.
 * "Enabled" (a policy from the server is in force, which the main tab's Unregister item needs)
 * and "active" (the enforcement loop has settings to enforce) are two separate keys.
 */
public class PolicySharedPreference {
    public static final String SHARED_NAME = "POLICY_SHARED";
    public static final String KEY_POLICY_ENABLED = "POLICY_ENABLED";
    public static final String KEY_POLICY_ACTIVE = "POLICY_ACTIVE";
    public static final String KEY_FEATURE_LOCK = "FEATURE_LOCK";
    public static final String KEY_PHONE_LOCKED = "PHONE_LOCKED";
    public static final String KEY_WIPE_REQUESTED = "WIPE_REQUESTED";
    public static final String KEY_BLOCK_TETHERING = "BLOCK_TETHERING";
    public static final String KEY_BLOCK_DEVELOPER_OPTIONS = "BLOCK_DEVELOPER_OPTIONS";
    public static final String KEY_BLOCK_SYSTEM_SETTINGS = "BLOCK_SYSTEM_SETTINGS";
    public static final String KEY_SERVER_URL = "SERVER_URL";
    public static final String KEY_LAST_SYNC_TIME = "LAST_SYNC_TIME";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    private static boolean getFlag(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean isPolicyEnabled(Context context) {
        return getFlag(context, KEY_POLICY_ENABLED);
    }

    public static void setPolicyEnabled(Context context, boolean enabled) {
        setFlag(context, KEY_POLICY_ENABLED, enabled);
    }

    public static boolean isPolicyActive(Context context) {
        return getFlag(context, KEY_POLICY_ACTIVE);
    }

    public static boolean isFeatureLockEnabled(Context context) {
        return getFlag(context, KEY_FEATURE_LOCK);
    }

    public static boolean isPhoneLocked(Context context) {
        return getFlag(context, KEY_PHONE_LOCKED);
    }

    public static boolean isWipeRequested(Context context) {
        return getFlag(context, KEY_WIPE_REQUESTED);
    }

    public static boolean isTetheringBlocked(Context context) {
        return getFlag(context, KEY_BLOCK_TETHERING);
    }

    public static boolean isDeveloperOptionsBlocked(Context context) {
        return getFlag(context, KEY_BLOCK_DEVELOPER_OPTIONS);
    }

    public static boolean isSystemSettingsBlocked(Context context) {
        return getFlag(context, KEY_BLOCK_SYSTEM_SETTINGS);
    }

    /**
     * The MDM server's base URL (as ComposeUri.baseUrl gives it: a scheme, no trailing "/"), as
     * the last synced policy named it. With fallbackToRegistered, the server the device enrolled
     * with answers when no policy has named one. Null when neither is known.
     */
    public static String getServerUrl(Context context, boolean fallbackToRegistered) {
        String url = prefs(context).getString(KEY_SERVER_URL, null);
        if (url == null && fallbackToRegistered) {
            url = RegisterSharedPreferencesHandler.getServerUrl(context);
        }
        return ComposeUri.baseUrl(url);
    }

    /** Epoch milliseconds of the last successful sync as a string, "0" before the first one. */
    public static String getLastSyncTime(Context context) {
        return prefs(context).getString(KEY_LAST_SYNC_TIME, "0");
    }
}
