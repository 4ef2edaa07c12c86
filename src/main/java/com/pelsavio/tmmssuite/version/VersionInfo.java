/*
 * Reads the app's own versionName from the package manager, using the Context that GlobalConfig
 * holds; getVersion returns the same value.
 */
package com.pelsavio.tmmssuite.version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;

/**
 * The installed product's version, from the app's package ("a.b.c").
 */
public class VersionInfo {
    public static String getVersionName() {
        Context context = GlobalConfig.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package manager cannot resolve the app's own package, so
            // callers must allow for null.
            return null;
        }
    }

    public static String getVersion() {
        return getVersionName();
    }
}
