/*
 * Posts a status-bar notification that, when tapped, opens UpdatingProcessActivity with the patch
 * download URL and version as extras, and can remove it again. Both methods use the same fixed id
 * 10003, so each new notification replaces the one already shown and cancel removes it.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmssuite.mdm.R;

public class UpdateNotifier {
    private static final String CHANNEL_ID = "product_update_notification_channel";

    public static void showUpdateNotification(Context c, String downloadUrl, String updateVersion) {

        Intent intent = new Intent(c,UpdatingProcessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Patch_Download_Url", downloadUrl);
        intent.putExtra("Patch_Update_Version", updateVersion);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeated call reuse the same
        // PendingIntent, replacing its extras with the newest URL and version.
        PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = c.getString(R.string.update_title);
        final String text = c.getString(R.string.update_msg);

        int id = 10003;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification m;
        // From Android O a notification must name a channel; creating the channel on every call is
        // allowed, and an existing channel keeps its importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Product update notification", NotificationManager.IMPORTANCE_LOW));
            // Auto-cancel removes the notification once the user taps it.
            m = new Notification.Builder(c, CHANNEL_ID).setContentText(text).setContentTitle(title).setSmallIcon(R.drawable.icon_notification_app)
                    .setContentIntent(pIntent).setAutoCancel(true).build();
        } else {
            m = new NotificationCompat.Builder(c).setContentText(text).setContentTitle(title).setSmallIcon(R.drawable.icon_notification_app)
                    .setContentIntent(pIntent).setAutoCancel(true).build();
        }
        nm.notify(id, m);
    }

    public static void cancelUpdateNotification(Context c) {
        NotificationManager nm = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Must equal the id used in showUpdateNotification, or the shown notification is not
        // removed.
        int id = 10003;
        nm.cancel(id);
    }
}
