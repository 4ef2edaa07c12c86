package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.util.Log;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Policy actions the sync and the start-up carry out.
 */
public class Util {
    private static final String LOG_TAG = LogTagUtil.getTag(Util.class);

    /** Carries out the server's wipe request through the device administrator. */
    public static void wipe() {
        FeatureLocker locker = GlobalConfig.getFeatureLocker();
        if (locker == null || !locker.wipe()) {
            Log.w(LOG_TAG, "wipe request kept: it could not be carried out now");
        }
    }
}
