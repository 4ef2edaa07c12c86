package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Registration values kept in the private "ENTERPRISE_REGISTER_SHARED" file.
 */
public class RegisterSharedPreferencesHandler {
    private static final String SHARED_NAME = "ENTERPRISE_REGISTER_SHARED";

    /** The licence string the server gave at registration, "" before that. */
    public static String getLicenseInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return sp.getString("KEY_LICENSE_INFO", "");
    }
}
