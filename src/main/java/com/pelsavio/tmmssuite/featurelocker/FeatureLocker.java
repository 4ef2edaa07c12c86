package com.pelsavio.tmmssuite.featurelocker;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * Locks device features for the policy through DevicePolicyManager, with TMMSDeviceAdminReceiver
 * as the device administrator.
 */
public class FeatureLocker {
    private static final String LOG_TAG = LogTagUtil.getTag(FeatureLocker.class);
    private final Context context;
    private final DevicePolicyManager dpm;
    private final ComponentName admin;

    FeatureLocker(Context context, DevicePolicyManager dpm) {
        this.context = context;
        this.dpm = dpm;
        this.admin = new ComponentName(context, TMMSDeviceAdminReceiver.class);
    }

    public ComponentName getAdmin() {
        return admin;
    }

    public boolean isAdminActive() {
        return Utils.isActiveAdmin(context, admin);
    }

    /** Opens the system prompt that asks the user to activate the app as device administrator. */
    public void requestAdminActivation() throws FeatureLockerException {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.device_admin_explanation));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new FeatureLockerException("device admin activation unavailable", e);
        }
    }

    /** Locks the screen now; the user unlocks with the device credential, so false changes nothing. */
    public void setPhoneLocked(boolean locked) {
        if (!locked) {
            return;
        }
        if (isAdminActive()) {
            dpm.lockNow();
        } else {
            Log.w(LOG_TAG, "cannot lock the phone: device admin is not active");
        }
    }

    /**
     * Turns developer options off. A device owner also forbids turning them on again; otherwise
     * the setting is switched off where the app may write it.
     */
    public void lockDevelopmentSettings() {
        if (dpm.isDeviceOwnerApp(context.getPackageName())) {
            dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
        }
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "developer options cannot be switched off: " + e.getMessage());
        }
    }

    /** Erases the device when the app is an active administrator; returns whether it was asked. */
    public boolean wipe() {
        if (!isAdminActive()) {
            Log.w(LOG_TAG, "cannot wipe: device admin is not active");
            return false;
        }
        dpm.wipeData(0);
        return true;
    }
}
