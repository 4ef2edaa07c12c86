package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.util.Utils;

/**
 * Registration values kept in the private "ENTERPRISE_REGISTER_SHARED" file.
 */
public class RegisterSharedPreferencesHandler {
    private static final String SHARED_NAME = "ENTERPRISE_REGISTER_SHARED";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    /** The licence string the server gave at registration, "" before that. */
    public static String getLicenseInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return sp.getString("KEY_LICENSE_INFO", "");
    }

    /** True once the server has registered the device (REGISTER_STATE "true"). */
    public static boolean isRegistered(Context context) {
        return "true".equals(prefs(context).getString("REGISTER_STATE", "false"));
    }

    /**
     * Stores what a successful registration gives: REGISTER_STATE, server URL, device GUID,
     * enrollment key and licence string. Only RegisteringActivity calls this.
     */
    public static void saveRegistration(Context context, String serverUrl, String deviceGuid, String enrollKey,
            String licenseInfo) {
        prefs(context).edit().putString("REGISTER_STATE", "true").putString("KEY_SERVER_URL", serverUrl)
                .putString("KEY_DEVICE_GUID", deviceGuid).putString("KEY_EK", enrollKey)
                .putString("KEY_LICENSE_INFO", licenseInfo).commit();
    }

    /** After unregistering: the device is no longer registered. */
    public static void clearRegistration(Context context) {
        prefs(context).edit().putString("REGISTER_STATE", "false").remove("KEY_LICENSE_INFO").commit();
    }

    /** The MDM server's address, "N/A" when none is known (the same value as Utils.getServerUrl). */
    public static String getServerUrl(Context context) {
        return Utils.getServerUrl(context);
    }

    /** Points the app at an MDM server ("host:port" or a URL). */
    public static void setServerUrl(Context context, String serverUrl) {
        prefs(context).edit().putString("KEY_SERVER_URL", serverUrl).commit();
    }

    /** The app works with an MDM server unless it is deployed for security only. */
    public static boolean isMdmMode(Context context) {
        return !Utils.isSecurityOnly(context);
    }

    /** "1" = security only, "0" = full MDM; read by Utils.isSecurityOnly. */
    public static void setDeploymentMode(Context context, String mode) {
        prefs(context).edit().putString("KEY_SECURITY_ONLY_FLAG", mode).commit();
    }

    /** The app version the native monitor was last set up for, "" before that. */
    public static String getLastVersion(Context context) {
        return prefs(context).getString("KEY_LAST_VERSION", "");
    }

    public static void setLastVersion(Context context, String version) {
        prefs(context).edit().putString("KEY_LAST_VERSION", version).commit();
    }
}
