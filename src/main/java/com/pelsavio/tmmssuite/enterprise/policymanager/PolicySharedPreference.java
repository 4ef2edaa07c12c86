package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.content.Context;

import com.pelsavio.tmmssuite.util.Utils;

/**
 * The policy the MDM server sent, kept in the private "POLICY_SHARED" preferences.
 */
public class PolicySharedPreference {
    public static final String SHARED_NAME = "POLICY_SHARED";
    public static final String KEY_SERVER_URL = "SERVER_URL";

    /**
     * The MDM server's base URL ("http://host:port", no trailing "/"), as the last synced policy
     * named it. With fallbackToRegistered, the server the device enrolled with answers when no
     * policy has named one. Null when neither is known.
     */
    public static String getServerUrl(Context context, boolean fallbackToRegistered) {
        String url = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, null);
        if (url == null && fallbackToRegistered) {
            url = Utils.getServerUrl(context);
            if ("N/A".equals(url)) {
                url = null;
            }
        }
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
