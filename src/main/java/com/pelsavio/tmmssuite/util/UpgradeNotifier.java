/*
 * Posts and removes one notification telling the user an upgrade is needed; tapping it opens the
 * activity named in mainEntryClassName. Both methods use the fixed id 50000, so posting again
 * replaces the earlier notification and cancelling removes it.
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

import com.pelsavio.tmmssuite.mdm.R;

public class UpgradeNotifier {
    public static boolean upgradeNotified = false;
    /**
     * The target is set by class name rather than class reference, and this public field is read
     * on each call, so it can be changed at runtime.
     */
    public static String mainEntryClassName = "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry";

    public static void showUpgradeNotification(Context ctx, int flag) {

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setClassName(ctx, mainEntryClassName);
        // CLEAR_TOP brings an existing instance of the activity forward and closes the activities
        // above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_UPDATE_CURRENT, repeated calls reuse the same pending intent (request code 0)
        // and update its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification nf = null;
        // From Android O a channel is required. Creating a channel whose id already exists does
        // not duplicate it, so it is created on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "eos_notification_channel";
            NotificationChannel channel = new NotificationChannel(channelId, "EOS notification", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            nf = new Notification.Builder(ctx, channelId)
                    .setTicker(ctx.getString(R.string.upgrade_needed_notification))
                    .setContentTitle(ctx.getString(R.string.notification_ongoing))
                    .setContentText(ctx.getString(R.string.upgrade_needed_notification))
                    .setSmallIcon(R.drawable.ico_notification_list_eos)
                    .setContentIntent(pendingIntent).setWhen(0).build();
        } else {
            nf = new NotificationCompat.Builder(ctx)
                    .setTicker(ctx.getString(R.string.upgrade_needed_notification))
                    .setContentTitle(ctx.getString(R.string.notification_ongoing))
                    .setContentText(ctx.getString(R.string.upgrade_needed_notification))
                    .setSmallIcon(R.drawable.ico_notification_list_eos)
                    .setContentIntent(pendingIntent).setWhen(0).build();
        }
        // The assignment replaces every flag the builder set, leaving only auto-cancel, so the
        // notification is removed once tapped.
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(50000, nf);
    }

    public static void cancelUpgradeNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(50000);
    }
}
