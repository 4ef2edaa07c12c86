package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.util.Utils;

import java.util.List;

/**
 * The app control part of the policy the server sent, read from the policy preferences
 * ("POLICY_SHARED"): whether it is in force, whether it also covers system apps, and the blocked
 * packages (";"-separated).
 */
public class AppControlPolicy {
    public static final String KEY_ENABLED = "APP_CONTROL_ENABLED";
    public static final String KEY_BLOCK_SYSTEM_APP = "APP_CONTROL_BLOCK_SYSTEM_APP";
    public static final String KEY_BLOCKED_APPS = "APP_CONTROL_BLOCKED_APPS";

    public boolean enabled;
    public boolean blockSystemApp;
    public List<String> blockedApps;

    public static AppControlPolicy load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        AppControlPolicy policy = new AppControlPolicy();
        policy.enabled = prefs.getBoolean(KEY_ENABLED, false);
        policy.blockSystemApp = prefs.getBoolean(KEY_BLOCK_SYSTEM_APP, false);
        policy.blockedApps = Utils.splitAndTrim(prefs.getString(KEY_BLOCKED_APPS, ""), ";");
        return policy;
    }

    public boolean isBlocked(String packageName) {
        return enabled && blockedApps.contains(packageName);
    }
}
