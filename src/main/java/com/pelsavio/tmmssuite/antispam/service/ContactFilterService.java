/*
 * Runs as a sticky started service whose job is to keep one broadcast receiver registered from
 * onCreate to onDestroy. The receiver takes the sender's number from each ringing call and each
 * incoming text and asks isBlocked. isBlocked reads the policy block list again on every check, so
 * list changes apply to the next event. On a match, record stores the event in
 * BlockHistoryDatabase and posts a notification that opens TrackedLauncher with a call or text
 * trigger.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telecom.TelecomManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.db.BlockHistoryDatabase;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Watches incoming calls and text messages while it runs. One from a number on the policy's block
 * list ("POLICY_SHARED"/"ANTISPAM_BLOCK_LIST", comma-separated) is blocked (a call ended, a text kept
 * from later receivers), recorded and notified.
 */
public class ContactFilterService extends Service {

    private static final String LOG_TAG = LogTagUtil.getTag(ContactFilterService.class);
    public static final String POLICY_SHARED = "POLICY_SHARED";
    public static final String BLOCK_LIST_KEY = "ANTISPAM_BLOCK_LIST";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String CHANNEL_ID = "antispam_notification_channel";

    /**
     * The receiver is registered in code, so it hears broadcasts only while the service is alive.
     */
    private final BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // Only the ringing state leads to a lookup; offhook and idle changes pass
                // untouched. When the incoming number extra is absent, isBlocked returns false.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (isBlocked(context, number)) {
                        // The system ends a call for an app from Android 9 on, once the phone-call permission is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.checkSelfPermission(
                                Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                        }
                        // The call is recorded as blocked even when the end-call step above was
                        // skipped, which happens below Android 9 or without the permission.
                        record(context, BlockHistoryDatabase.TYPE_CALL, number);
                    }
                }
            } else if (SMS_RECEIVED.equals(intent.getAction())) {
                // The parts of one message share a sender, so the first part is enough.
                Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
                if (pdus != null && pdus.length > 0) {
                    SmsMessage sms;
                    // From Android 6 on, the format extra is passed along so the PDU is parsed
                    // with the right encoding.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sms = SmsMessage.createFromPdu((byte[]) pdus[0], intent.getStringExtra("format"));
                    } else {
                        sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    }
                    if (sms != null && isBlocked(context, sms.getOriginatingAddress())) {
                        // Only an ordered broadcast can be kept from the receivers after this one.
                        if (isOrderedBroadcast()) {
                            abortBroadcast();
                        }
                        record(context, BlockHistoryDatabase.TYPE_SMS, sms.getOriginatingAddress());
                    }
                }
            }
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, ContactFilterService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "register call and sms filter");
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(SMS_RECEIVED);
        // This is one below the highest priority open to apps, so the receiver runs early in the
        // ordered SMS broadcast. That lets abortBroadcast hold the message back from
        // lower-priority receivers.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        registerReceiver(filterReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, the system recreates the service, which runs onCreate and
        // registers the receiver again. The restart intent may be null and is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate. A receiver left registered after destroy
        // would leak the service.
        unregisterReceiver(filterReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Numbers match when their digits are the same, so "+1 555-0100" matches "15550100". */
    static boolean isBlocked(Context context, String number) {
        if (number == null) {
            return false;
        }
        // Matching is exact on the digits that remain, with no prefix or country-code handling.
        // For example, "555-0100" gives "5550100", which does not match a list entry of
        // "15550100".
        String digits = number.replaceAll("[^0-9]", "");
        // A missing or empty list splits into one empty entry, which the length test skips, so
        // nothing is blocked.
        String list = context.getSharedPreferences(POLICY_SHARED, 0).getString(BLOCK_LIST_KEY, "");
        for (String entry : list.split(",")) {
            String blocked = entry.replaceAll("[^0-9]", "");
            if (blocked.length() > 0 && blocked.equals(digits)) {
                return true;
            }
        }
        return false;
    }

    /** Records a blocked call or text and notifies it. */
    private static void record(Context context, int type, String number) {
        Log.d(LOG_TAG, "blocked " + (type == BlockHistoryDatabase.TYPE_CALL ? "call" : "sms") + " from " + number);
        new BlockHistoryDatabase(context).addRecord(type, number, System.currentTimeMillis());

        // The trigger is both the PendingIntent request code and the notification id, so each type
        // has one notification. A second blocked call replaces the first call's notification, and
        // FLAG_UPDATE_CURRENT refreshes the extras of the same PendingIntent.
        int trigger = type == BlockHistoryDatabase.TYPE_CALL
                ? TrackedLauncher.triggerCallBlocked : TrackedLauncher.triggerTextBlocked;
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TrackedLauncher.triggerExtraKey, trigger);
        PendingIntent pIntent = PendingIntent.getActivity(context, trigger, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(type == BlockHistoryDatabase.TYPE_CALL
                ? R.string.call_blocked_title : R.string.sms_blocked_title);
        String text = context.getString(R.string.blocked_from, number);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification m;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later needs a channel for every notification. Creating it again on
            // each block with the same id keeps using the one channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            m = new Notification.Builder(context, CHANNEL_ID).setContentText(text).setContentTitle(title)
                    .setSmallIcon(R.drawable.icon_notification).setContentIntent(pIntent).setAutoCancel(true).build();
        } else {
            m = new NotificationCompat.Builder(context).setContentText(text).setContentTitle(title)
                    .setSmallIcon(R.drawable.icon_notification).setContentIntent(pIntent).setAutoCancel(true).build();
        }
        nm.notify(trigger, m);
    }
}
