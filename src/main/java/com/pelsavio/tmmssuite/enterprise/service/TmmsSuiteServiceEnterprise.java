package com.pelsavio.tmmssuite.enterprise.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Receives the app's own enterprise broadcasts, which manifest receivers no longer get: a sync
 * request (SYNC) or a device-admin change syncs with the MDM server while the licence is valid;
 * an attempt to deactivate the device admin (UNINSTALL_LOCK) locks the phone while the policy's
 * feature lock is on.
 */
public class TmmsSuiteServiceEnterprise extends Service {
    private static final String LOG_TAG = LogTagUtil.getTag(TmmsSuiteServiceEnterprise.class);
    static final String PERMISSION = "com.pelsavio.tmmssuite.mdm.permission.RECEIVER";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "received " + intent.getAction());
            if ("com.pelsavio.tmmssuite.UNINSTALL_LOCK".equals(intent.getAction())) {
                FeatureLocker locker = GlobalConfig.getFeatureLocker();
                if (locker != null && PolicySharedPreference.isFeatureLockEnabled(context)) {
                    locker.setPhoneLocked(true);
                }
            } else if (LicenseStatus.isExpired(context)) {
                Log.i(LOG_TAG, "licence expired: no policy sync");
            } else {
                NetworkCommunicationService.start(context, new Intent(context, NetworkCommunicationService.class));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.SYNC");
        filter.addAction("com.pelsavio.tmmssuite.ADMIN_ACTIVE");
        filter.addAction("com.pelsavio.tmmssuite.ADMIN_DEACTIVE");
        filter.addAction("com.tmmssuite.broadcast.admin.activated");
        filter.addAction("com.pelsavio.tmmssuite.UNINSTALL_LOCK");
        // The admin-activated and uninstall-lock broadcasts name this package as their category.
        filter.addCategory(getPackageName());
        registerReceiver(receiver, filter, PERMISSION, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
