package com.pelsavio.tmmssuite.security;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.enterprise.ui.security.SecurityRiskActivity;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the network security checks and keeps their results for the security screen.
 */
public class SecurityUtil {
    private static final String LOG_TAG = LogTagUtil.getTag(SecurityUtil.class);
    /** The checks' preferences: results, the networks checked, the malicious certificate. */
    public static final String PREFS_NAME = "SECURITY_CHECK_SHARED";
    public static final String KEY_MITM_RESULT = "mitm_result";
    public static final String KEY_ROGUE_ACCESS_RESULT = "rogue_access_result";
    private static final String CHANNEL_ID = "security_alert_channel";
    private static final AtomicBoolean checking = new AtomicBoolean(false);

    /**
     * Runs MitmCheck, then RogueAcessCheck, on a worker thread and stores both results. A call
     * while the checks still run is ignored.
     */
    public static void refreshSecurityStatus(Context context) {
        final Context appContext = context.getApplicationContext();
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runChecks(appContext);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "security check failed", t);
                } finally {
                    checking.set(false);
                }
            }
        }, "SecurityCheck").start();
    }

    static void runChecks(Context context) {
        SecurityInfo mitm = new SecurityInfo();
        new MitmCheck(mitm, context).runCheck();
        SecurityInfo rogue = new SecurityInfo();
        new RogueAcessCheck(rogue, context).runCheck();
        Log.d(LOG_TAG, "mitm result " + mitm.result + ", rogue access result " + rogue.result);
        prefs(context).edit().putInt(KEY_MITM_RESULT, mitm.result).putInt(KEY_ROGUE_ACCESS_RESULT, rogue.result).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 1 while USB debugging (ADB) is on, else 0. */
    public static int getUsbDebugIssueCount(Context context) {
        return DeviceInfoHelper.getAdbStatus(context) == SecurityInfo.ON ? 1 : 0;
    }

    /** The issues the last checks found: untrusted certificate, SSL strip, rogue access point, open Wi-Fi. */
    public static int getNetworkProtectionIssueCount(Context context) {
        return Integer.bitCount(getNetworkIssues(context));
    }

    /** The issue bits of both stored results, NO_WIFI and CHECK_FAILED left out. */
    public static int getNetworkIssues(Context context) {
        SharedPreferences prefs = prefs(context);
        int mitm = prefs.getInt(KEY_MITM_RESULT, 0) & (SecurityInfo.SELF_CERT_UNTRUSTED | SecurityInfo.SSL_STRIP_DETECTED);
        int rogue = prefs.getInt(KEY_ROGUE_ACCESS_RESULT, 0) & (SecurityInfo.ROGUE_ACCESS_DETECTED | SecurityInfo.INSECURE_WIFI);
        return mitm | rogue;
    }

    /** Records the time a check ran on the active network, under wifiKey or cellularKey (which may be null). */
    public static void recordCheckNetwork(Context context, String wifiKey, String cellularKey) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null) {
            return;
        }
        String key = active.getType() == ConnectivityManager.TYPE_WIFI ? wifiKey
                : active.getType() == ConnectivityManager.TYPE_MOBILE ? cellularKey : null;
        if (key != null) {
            prefs(context).edit().putLong(key, System.currentTimeMillis()).commit();
        }
    }

    /** Posts the MITM or rogue access point alert; tapping it opens the network protection details. */
    public static void showNotification(Context context, int notificationId) {
        Intent intent = new Intent(context, SecurityRiskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SecurityRiskActivity.EXTRA_SECURITY_TYPE, SecurityRiskActivity.TYPE_NETWORK_PROTECTION);
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(notificationId == SecurityInfo.MITM_NOTIFICATION_ID
                ? R.string.mitm_notification_title : R.string.rogue_access_notification_title);
        String text = context.getString(notificationId == SecurityInfo.MITM_NOTIFICATION_ID
                ? R.string.mitm_notification_text : R.string.rogue_access_notification_text);
        ManualScanNotification.post(context, notificationId, CHANNEL_ID, title, text, pIntent, false);
    }
}
