package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;

import com.pelsavio.tmmssuite.util.Utils;

/**
 * The identity the device sends with app-push requests.
 */
public class DeviceInfo {
    /** The id the server gave the device at enrolment ("N/A" before). */
    public static String getDeviceId(Context context) {
        return Utils.getDeviceGuid(context);
    }
}
