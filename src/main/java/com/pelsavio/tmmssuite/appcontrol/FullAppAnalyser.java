/*
 * Wraps one PackageInfo with a context and turns it into an AppRecord for the inventory. isBlocked
 * loads the app control policy from preferences on every call, so a record reflects the policy at
 * the moment it is built.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.util.Utils;

/**
 * Describes one installed package for the inventory and tells whether app control blocks it.
 */
public class FullAppAnalyser {
    private final PackageInfo packageInfo;
    private final Context context;

    public FullAppAnalyser(PackageInfo packageInfo, Context context) {
        this.packageInfo = packageInfo;
        this.context = context;
    }

    public PackageInfo getAppInfo() {
        return packageInfo;
    }

    public boolean isBlocked() {
        return AppControlPolicy.load(context).isBlocked(packageInfo.packageName);
    }

    /** Null for a package without application info. The category is left to AppCategoryHelper. */
    public AppRecord buildRecord() {
        if (packageInfo.applicationInfo == null) {
            return null;
        }
        AppRecord record = new AppRecord();
        record.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        record.packageName = packageInfo.packageName;
        record.versionName = packageInfo.versionName;
        // An app that requests no permissions gets an empty string, not null; two permissions A
        // and B become "A,B".
        record.permissions = packageInfo.requestedPermissions == null ? ""
                : TextUtils.join(",", packageInfo.requestedPermissions);
        // The signatures array is filled only when the package was fetched with signature data;
        // otherwise the signature stays null.
        record.signature = packageInfo.signatures == null ? null : Utils.getSignatureHash(packageInfo.signatures);
        record.status = isBlocked() ? 1 : 0;
        return record;
    }
}
