package com.pelsavio.tmmssuite.enterprise.policymanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Registered by PolicyEnforceService for Bluetooth state changes: when Bluetooth comes on while
 * the active policy blocks tethering, Bluetooth tethering is switched off at once instead of at the
 * next enforcement round.
 */
public class StateChangeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = LogTagUtil.getTag(StateChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "state changed: " + intent.getAction());
        if (PolicySharedPreference.isPolicyActive(context)
                && PolicySharedPreference.isTetheringBlocked(context)
                && DeviceInfoHelper.isBluetoothTetheringOn(context)) {
            DeviceInfoHelper.setBluetoothTethering(false);
        }
    }
}
