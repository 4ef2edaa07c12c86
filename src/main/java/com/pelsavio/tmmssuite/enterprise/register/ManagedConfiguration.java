package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Enrolment values an EMM console pushes as this app's managed configuration (res/xml/app_restrictions.xml).
 * Command type "Enroll" with server, port and key enrols the device at launch. Each getter returns
 * null when the value is not set.
 */
public class ManagedConfiguration {
    public static final String KEY_CMD_TYPE = "cmd_type";
    public static final String KEY_SERVER_IP = "server_ip";
    public static final String KEY_SERVER_PORT = "server_port";
    public static final String KEY_ENROLL_KEY = "enroll_key";

    public static String getCmdType(Context context) {
        return read(context, KEY_CMD_TYPE);
    }

    public static String getServerIp(Context context) {
        return read(context, KEY_SERVER_IP);
    }

    public static String getServerPort(Context context) {
        return read(context, KEY_SERVER_PORT);
    }

    public static String getEnrollKey(Context context) {
        return read(context, KEY_ENROLL_KEY);
    }

    private static String read(Context context, String key) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = rm == null ? null : rm.getApplicationRestrictions();
        return restrictions == null ? null : restrictions.getString(key);
    }
}
