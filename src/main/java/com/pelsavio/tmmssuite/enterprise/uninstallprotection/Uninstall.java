/*
 * Has no layout. If device administration is active, onCreate gives it up, then opens the system
 * uninstall screen for this package and finishes at once.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * Removes the app: releases the device administrator (marked as an uninstall, so the receiver
 * reports the deactivation) and asks the system to remove the package.
 */
public class Uninstall extends Activity {
    private static final String LOG_TAG = LogTagUtil.getTag(Uninstall.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, TMMSDeviceAdminReceiver.class);
        // An app with an active device admin cannot be uninstalled, so the admin is removed first.
        // dpm is checked because getSystemService can return null.
        if (dpm != null && dpm.isAdminActive(admin)) {
            Log.d(LOG_TAG, "release device admin before uninstall");
            // Set before removeActiveAdmin, so the receiver's deactivation callback sees that an
            // uninstall is under way.
            TMMSDeviceAdminReceiver.uninstalling = true;
            if (Utils.isDeviceOwner(this)) {
                // Device owner status is cleared first, because the admin of a device owner cannot
                // simply be removed.
                dpm.clearDeviceOwnerApp(getPackageName());
            }
            dpm.removeActiveAdmin(admin);
        }
        // ACTION_DELETE with a package: URI opens the system confirmation; the package is removed
        // only if the user accepts there.
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
        finish();
    }
}
