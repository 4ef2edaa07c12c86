/*
 * Shows or clears the licence-expired notification according to LicenseStatus.isExpired,
 * re-checking on every call, so calling it after any licence change keeps the alert in step. From
 * Android O on, the alert goes through a low-importance channel that is created on each call;
 * older versions use the compat builder with no channel. Both paths post under the same id, so a
 * new alert replaces the old one and a single cancel removes either.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

/**
 * The licence-expired alert. Tapping it opens TrackedLauncher's expired-alert trigger.
 */
public class Notification4License {
    private static final String LOG_TAG = LogTagUtil.getTag(Notification4License.class);
    public static final int NOTIFICATION_ID = 10004;
    private static final String CHANNEL_ID = "license_notification_channel";

    /**
     * Runs the licence check: while the licence is expired the alert is shown, otherwise it is
     * removed. showType is handed to TrackedLauncher: 1 opens the scan screen, other values the
     * main screen.
     */
    public static void setNotification(Context c, int showType) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!LicenseStatus.isExpired(c)) {
            Log.d(LOG_TAG, "License valid, clear the expired alert");
            // The id is fixed, so this removes an alert posted by any earlier call and does
            // nothing when none is showing.
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        Log.d(LOG_TAG, "License expired, show the expired alert");
        Intent intent = new Intent(c, TrackedLauncher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TrackedLauncher.triggerExtraKey, TrackedLauncher.triggerExpiredAlert);
        intent.putExtra("showtype", showType);
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so repeated calls reuse one
        // PendingIntent and replace its extras; the showType from the latest call is the one
        // delivered.
        PendingIntent pIntent = PendingIntent.getActivity(c, TrackedLauncher.triggerExpiredAlert, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = c.getString(R.string.license_expired_warning);
        final String text = c.getString(R.string.license_expired_msg);
        Notification m;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every call is harmless; the warning title doubles as the channel name.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            m = new Notification.Builder(c, CHANNEL_ID).setContentText(text).setContentTitle(title).setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pIntent).setAutoCancel(true).build();
        } else {
            m = new NotificationCompat.Builder(c).setContentText(text).setContentTitle(title).setSmallIcon(R.drawable.icon_notification)
                    .setContentIntent(pIntent).setAutoCancel(true).build();
        }
        // Auto-cancel was set on both builders, so tapping the alert both opens TrackedLauncher
        // and removes it.
        nm.notify(NOTIFICATION_ID, m);
    }
}
