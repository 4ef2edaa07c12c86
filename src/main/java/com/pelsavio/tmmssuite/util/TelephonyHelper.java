/*
 * Reports whether the device looks like a phone. That means a telephony service exists, the
 * phone-state permission is held (or not needed before Android M), the device id is non-empty, and
 * the phone type is not none.
 */
package com.pelsavio.tmmssuite.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Check if the device has telephony capabilities and a readable device id.
 */

public class TelephonyHelper {
    public static boolean hasDeviceIdentity(Context context) {
        boolean isPhone = false;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Before Android M the permission is granted at install time, so only M and later need
            // the runtime check. Without the permission the result stays false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context
                    .checkSelfPermission(
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                String imei = telephonyManager.getDeviceId();

                if (imei == null
                        || imei.isEmpty()) {

                    isPhone = false;
                } else {
                    isPhone = true;
                }

                // This is checked after the id, so a device that returns an id but reports no
                // phone type still yields false.
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    isPhone = false;

                }
            }
        }
        return isPhone;
    }
}
