/*
 * Reads two boolean flags from the private NETWORK_PREF preference file; nothing here writes them,
 * so each reads false until other code stores it.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * End-of-support and end-of-life flags kept in NETWORK_PREF.
 */
public class PreferenceHelper {
    private final SharedPreferences networkPrefs;

    private PreferenceHelper(Context context) {
        networkPrefs = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh helper on every call instead of caching one; every instance wraps the same
     * preference file.
     */
    public static PreferenceHelper getInstance(Context context) {
        return new PreferenceHelper(context);
    }

    public boolean isEos() {
        return networkPrefs.getBoolean("EOSKEY", false);
    }

    public boolean isEol() {
        return networkPrefs.getBoolean("EOLKEY", false);
    }
}
