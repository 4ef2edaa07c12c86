/*
 * Builds a map from display labels to text describing the device, read fresh on each call from
 * Build constants, DeviceInfoHelper queries and the root check. Booleans and numbers pass through
 * String.valueOf, so they appear as "true", "false" or decimal digits.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.content.Context;
import android.os.Build;

import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.security.SecurityInfo;

import java.util.HashMap;

/**
 * The device facts the support log reports: hardware, storage, connectivity and settings from
 * DeviceInfoHelper, and the root status found by RootDetector.
 */
public class DeviceInfoUtil {
    public static HashMap<String, String> getDeviceInfo(Context context) {
        // HashMap keeps no insertion order, so a writer that iterates it prints the labels in no
        // fixed order; reusing a label would overwrite the earlier value.
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Manufacturer", Build.MANUFACTURER);
        info.put("Model", Build.MODEL);
        info.put("Android Version", Build.VERSION.RELEASE);
        // SDK_INT as decimal text, e.g. 30.
        info.put("SDK Level", String.valueOf(Build.VERSION.SDK_INT));
        info.put("CPU Model", DeviceInfoHelper.getCpuModel());
        info.put("CPU Cores", String.valueOf(DeviceInfoHelper.getCpuCoreCount()));
        info.put("CPU Max Frequency", DeviceInfoHelper.getCpuMaxFreq());
        info.put("Memory Total", DeviceInfoHelper.getMemTotal());
        info.put("Internal Storage", String.valueOf(DeviceInfoHelper.getTotalInternalStorage()));
        info.put("External Storage", String.valueOf(DeviceInfoHelper.getTotalExternalStorage()));
        info.put("Battery Level", String.valueOf(DeviceInfoHelper.getBatteryLevel(context)));
        info.put("Ringer Mode", DeviceInfoHelper.getRingerModeName(context));
        info.put("Wi-Fi Connected", String.valueOf(DeviceInfoHelper.isWifiConnected(context)));
        info.put("Mobile Connected", String.valueOf(DeviceInfoHelper.isMobileConnected(context)));
        info.put("Roaming", String.valueOf(DeviceInfoHelper.isRoaming(context)));
        info.put("Bluetooth Enabled", String.valueOf(DeviceInfoHelper.isBluetoothEnabled()));
        info.put("GPS Enabled", String.valueOf(DeviceInfoHelper.isGpsEnabled(context)));
        info.put("Network Location Enabled", String.valueOf(DeviceInfoHelper.isNetworkLocationEnabled(context)));
        info.put("Developer Options Enabled", String.valueOf(DeviceInfoHelper.isDevelopmentSettingsEnabled(context)));
        // True only when the ADB status equals SecurityInfo.ON; every other status reads as false.
        info.put("USB Debugging", String.valueOf(DeviceInfoHelper.getAdbStatus(context) == SecurityInfo.ON));
        info.put("VPN Tunnel", DeviceInfoHelper.getTunStatus());
        // Stores the enum constant's name, not a localised label.
        info.put("Root Status", RootDetector.detectRootStatus().name());
        return info;
    }
}
