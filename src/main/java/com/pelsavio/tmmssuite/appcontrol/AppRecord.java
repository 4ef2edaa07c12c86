package com.pelsavio.tmmssuite.appcontrol;

import java.io.Serializable;

/**
 * One installed app of the inventory. Two records are equal when all their fields are, so a saved
 * inventory read back from its file compares by content.
 */
public class AppRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public String appName;
    public String packageName;
    public String versionName;
    /** Requested permissions, ","-separated. */
    public String permissions;
    public String signature;
    public String category;
    /** 1 when app control blocks the app, else 0. */
    public int status;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppRecord)) {
            return false;
        }
        AppRecord other = (AppRecord) o;
        return status == other.status && same(appName, other.appName) && same(packageName, other.packageName)
                && same(versionName, other.versionName) && same(permissions, other.permissions)
                && same(signature, other.signature) && same(category, other.category);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {appName, packageName, versionName, permissions, signature, category, status});
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
