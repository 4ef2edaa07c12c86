package com.pelsavio.tmmssuite.featurelocker;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Gives the feature locker of the app's context; null where the device has no device-policy
 * service.
 */
public class FeatureLockerFactory {
    public static FeatureLocker getFeatureLocker(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm == null ? null : new FeatureLocker(app, dpm);
    }
}
