package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;

/**
 * Settings of the app inventory and app push: the server's base URL and the inventory upload period.
 */
public class AppInventoryConfig {
    public static final String KEY_INVENTORY_PERIOD = "APP_INVENTORY_PERIOD";
    private static final int DEFAULT_INVENTORY_PERIOD = 24 * 60;

    /** "scheme://host[:port]" without a trailing "/"; see PolicySharedPreference.getServerUrl. */
    public static String getServerUrl(Context context, boolean fallbackToRegistered) {
        return PolicySharedPreference.getServerUrl(context, fallbackToRegistered);
    }

    /** Minutes between inventory uploads, as the policy ("POLICY_SHARED") sets it; a day by default. */
    public static int getInventoryPeriod(Context context) {
        return context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE)
                .getInt(KEY_INVENTORY_PERIOD, DEFAULT_INVENTORY_PERIOD);
    }
}
