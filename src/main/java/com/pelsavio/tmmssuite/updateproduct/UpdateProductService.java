/*
 * Runs a product-update pass as a started service and reports each outcome through notifications.
 * onStart skips the pass when the preference helper reports isEos or isEol, blocks overlapping
 * runs with a static busy flag, then calls startUpdate. startUpdate checks the network, looks for
 * a signature-matching .apk in the cache directory, validates it through the JNI layer, asks
 * doUpdateCheck for a verdict, and ends by posting a result and calling stopSelf. setNotification
 * maps integer type codes to notifications on one channel, using id 281 for progress and 282 for
 * every result. Its static state (manager, progress notification or builder, apkPath) must be
 * filled before showNotification and the install notification read it.
 */
package com.pelsavio.tmmssuite.updateproduct;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.version.VersionInfo;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;
import java.util.Arrays;

public class UpdateProductService extends android.app.Service
{
	  /**
	   * Assigned only in onStart, as the app's internal files dir plus "/product/". This is the
	   * same folder ensureCacheDir falls back to and clearProductDirs empties.
	   */
	  public static String productPath;
	  private static final String LOG_TAG = LogTagUtil.getTag(UpdateProductService.class);
	  /**
	   * Both colors stay null until extractNotificationColors finds matching text views. While
	   * either one is null, the pre-ICS progress notification uses the default-styled layout
	   * instead of tinting its text.
	   */
	  public static Integer titleTextColor = null;
	  /**
	   * Sizes are in sp and default to 15 and 11 until extracted. RemoteViews passes them to
	   * TextView.setTextSize(float), which reads the value as sp.
	   */
	  public static float titleTextSize = 15.0F;
	  public static Integer msgTextColor = null;
	  public static float msgTextSize = 11.0F;
	  static String cachedPath = null;
	  public static String defaultPath = null;
	  /**
	   * Overwritten on every ensureCacheDir call. It holds the external "mobile_security" folder
	   * when storage is mounted, else the internal product folder, always with a trailing slash.
	   */
	  public static String cacheDir = null;
	  /**
	   * Set as a side effect of hasApkFile, and null when no matching .apk was found. Type 2 of
	   * setNotification copies it into the "apk_path" extra, so it must be current before that
	   * call.
	   */
	  public static String apkPath = null;
	  /**
	   * Static, so it outlives a single service instance within the process. onStart sets it and
	   * only onDestroy clears it, which makes every path in startUpdate end in stopSelf.
	   */
	  private static boolean isUpdating = false;
	  /**
	   * There are just two slots: the progress notification, and one shared slot for all results,
	   * so each new result replaces the previous one.
	   */
	  public static int updatingNotificationId = 281;
	  public static int resultNotificationId = 282;
	  /**
	   * Type 0 of setNotification fills this on pre-ICS and on O and later, and fills
	   * compatBuilder on the levels in between. showNotification reads whichever one matches the
	   * current API level.
	   */
	  public static Notification updatingNotification = null;
	  /**
	   * Assigned in setNotification and read by showNotification, so it stays null until
	   * setNotification has run at least once in the process.
	   */
	  private static NotificationManager notificationManager = null;
	  public static NotificationCompat.Builder compatBuilder = null;
	  /**
	   * Holds either the cached APK's version from the JNI layer or the installed version from
	   * VersionInfo, and is passed on to doUpdateCheck.
	   */
	  private String currentVersion;

	  @Override
	  public IBinder onBind(Intent intent) {
	    // Returning null means clients cannot bind, so the service is used only through
	    // startService.
	    return null;
	  }

	  @Override
	  public void onDestroy()
	  {
	    // Any stopSelf in the update flow ends here, and clearing the busy flag lets the next
	    // onStart run a new pass.
	    Log.w(LOG_TAG, "onDestroy");
	    isUpdating = false;
	    super.onDestroy();
	  }

	  @Override
	  public void onCreate()
	  {
	    Log.d(LOG_TAG, "onCreate");
	    super.onCreate();
	  }

	  @Override
	  public void onStart(Intent intent, int startId)
	  {
	    Log.d(LOG_TAG, "onStart");
	    super.onStart(intent, startId);
	    // A null helper skips the EOS/EOL gate and the pass continues.
	    PreferenceHelper helper = PreferenceHelper.getInstance(getApplicationContext());
	    boolean eos = false;
	    boolean eol = false;
	    if (helper != null) {
	      eos = helper.isEos();
	      eol = helper.isEol();
	      if ((eos) || (eol)) {
	        Log.e(LOG_TAG, "meet EOS or EOL error! do not do product update!");
	        stopSelf();
	        return;
	      }
	    }

	    // Any type other than 0 cancels the shared result slot, so a stale result is removed even
	    // when the busy guard below stops this start.
	    clearNotification(getApplicationContext(), 2);
	    // stopSelf() without a start id stops the service as a whole, so onDestroy then resets
	    // isUpdating as well.
	    if (isUpdating) {
	      stopSelf();
	      return;
	    }
	    isUpdating = true;

	    ((NotificationManager)getSystemService("notification"))
	      .cancel(R.string.product_update_title);

	    productPath = getApplicationContext().getFilesDir()
	      .getAbsolutePath() + "/" + "product" + "/";

	    startUpdate();
	  }

	  /**
	   * Deletes depth-first, passing true for every child so that children are always removed,
	   * while the root is removed only when isDelete is true. File.delete fails on a non-empty
	   * directory, so the children must go first. For example, "/x/" holding a/b.apk with isDelete
	   * false removes b.apk, then a, and keeps /x. Failures are only logged and never thrown.
	   */
	  private static void deleteRecursive(String path, boolean isDelete) {
	    Log.d(LOG_TAG, "Path= " + path + " isDelete= " + isDelete);
	    try {
	      File fileDirectory = new File(path);
	      if (fileDirectory.exists()) {
	        File[] files = fileDirectory.listFiles();
	        // listFiles returns null for a plain file or on an I/O error; the loop is then skipped
	        // and only the entry itself is deleted when isDelete is true.
	        if (files != null)
	        {
	          for (File file : files) {
	            deleteRecursive(file.toString(), true);
	          }
	        }

	        if (isDelete) {
	          try {
	            boolean flag = fileDirectory.delete();
	            Log.d(LOG_TAG, "delete file=" + fileDirectory + " flag= " + flag);
	          } catch (Exception e) {
	            Log.e(LOG_TAG, "failed to delete file: " + fileDirectory + ", skip it");
	          }
	        } else
	          Log.d(LOG_TAG, "do not delete the root folder");
	      }
	      else {
	        Log.e(LOG_TAG, "Delete folder not exist");
	      }
	    } catch (Exception e) {
	      Log.e(LOG_TAG, "clear path failed!");
	    }
	  }

	  /**
	   * The type codes are 0 progress, 1 result with cancel text, 2 install ready, 3 no update
	   * needed, 4 file damaged, 5 limited space, 6 failed and 7 network problem; any other value
	   * falls to the failed text. Only type 0 uses the progress id, and on ICS and later it just
	   * builds the notification and leaves posting to showNotification.
	   */
	  public static void setNotification(Context context, int notificationType)
	  {
	    Log.d(LOG_TAG, "Start setNotification");
	    notificationManager = (NotificationManager)context.getSystemService("notification");

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	      String channelId = "update_product_service_notification_channel";
	      String channelName = "Update product service notification";
	      // Creating a channel whose id already exists does not
	      // reset it, so calling this every time is harmless.
	      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

	      // The channel must exist before any O+ builder below refers to its id. IMPORTANCE_LOW
	      // means these notifications make no sound.
	      notificationManager.createNotificationChannel(channel);
	    }

	    switch (notificationType)
	    {
	    case 0:
	      // Before ICS, progress is drawn with a custom RemoteViews layout, whose text is styled
	      // with the extracted system colors when both are known.
	      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        updatingNotification = new Notification(R.drawable.icon_notification, context.getString(R.string.product_updating_title), 0L);

	        if ((titleTextColor == null) || (msgTextColor == null))
	        {
	          Log.d(LOG_TAG, "In setNotification, use default color");

	          updatingNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.product_dwd_ntf2);
	        }
	        else {
	          Log.d(LOG_TAG, "In setNotification, set to system notification color");

	          updatingNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.product_dwd_ntf);

	          updatingNotification.contentView.setTextColor(R.id.product_down_title, titleTextColor);

	          updatingNotification.contentView.setFloat(R.id.product_down_title, "setTextSize", titleTextSize);

	          updatingNotification.contentView.setTextColor(R.id.tv_product_down_per, msgTextColor);

	          updatingNotification.contentView.setFloat(R.id.tv_product_down_per, "setTextSize", msgTextSize);

	          updatingNotification.contentView.setTextColor(R.id.tv_product_cancel, msgTextColor);

	          updatingNotification.contentView.setFloat(R.id.tv_product_cancel, "setTextSize", msgTextSize);
	        }

	        // The bar is determinate with a maximum of 100 and starts at 0, matching the "0%"
	        // label set next.
	        updatingNotification.contentView.setProgressBar(R.id.pb_product_down, 100, 0, false);

	        updatingNotification.contentView.setTextViewText(R.id.tv_product_down_per, "0%");

	        // The user cannot swipe the ongoing progress notification away.
	        updatingNotification.flags = Notification.FLAG_ONGOING_EVENT;

	        Intent broadcastIntent = new Intent("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING");

	        broadcastIntent.addCategory(context.getPackageName());

	        // Tapping sends the cancel broadcast, scoped by the
	        // package-name category.
	        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        updatingNotification.contentIntent = broadcastPendingIntent;

	        notificationManager.notify(updatingNotificationId, updatingNotification);
	      }
	      else
	      {
	        // From ICS on there is no progress bar, only a title and message, but tapping still
	        // sends the same cancel broadcast as the pre-ICS branch.
	        Intent broadcastIntent = new Intent("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING");
	        broadcastIntent.addCategory(context.getPackageName());
	        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	        // On O and later the final Notification is built now. Below O only the builder is
	        // kept, and showNotification builds from it on each call.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	          String channelId = "update_product_service_notification_channel";
	          updatingNotification = new Notification.Builder(context, channelId).setContentTitle(context.getString(R.string.product_updating_title)).setContentText(context.getString(R.string.product_updating_msg)).setSmallIcon(R.drawable.icon_notification).setContentIntent(broadcastPendingIntent).build();
	        }
	        else
	        {
	          compatBuilder = new NotificationCompat.Builder(context);

	          compatBuilder.setContentTitle(context.getString(R.string.product_updating_title)).setContentText(context.getString(R.string.product_updating_msg)).setSmallIcon(R.drawable.icon_notification);

	          compatBuilder.setContentIntent(broadcastPendingIntent);
	        }
	      }
	      break;
	    case 1:
	      // Tapping this result starts the service again, which runs a new pass. Every service
	      // PendingIntent in this method uses request code 0 and the same explicit intent, so they
	      // all resolve to one shared PendingIntent.
	      Intent installIntent = new Intent(context, UpdateProductService.class);

	      PendingIntent pendingIntent = PendingIntent.getService(context, 0, installIntent, 0);

	      Notification notification = null;

	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        notification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_use_cancel)).setSmallIcon(R.drawable.icon_notification).setContentIntent(pendingIntent).setWhen(0L).build();
	      }
	      else
	      {
	        notification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_use_cancel)).setSmallIcon(R.drawable.icon_notification).setContentIntent(pendingIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, notification);
	      break;
	    case 2:
	      // FLAG_UPDATE_CURRENT refreshes the "apk_path" extra of an existing PendingIntent, so a
	      // repeated post carries the current apkPath instead of an older one.
	      Intent notifyIntent = new Intent(context, InstallProductActivity.class);
	      notifyIntent.putExtra("apk_path", apkPath);
	      Log.d(LOG_TAG, "File path: " + apkPath);
	      PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	      Notification installNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        installNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_product_install_title)).setContentTitle(context.getString(R.string.product_update_product_install_title)).setContentText(context.getString(R.string.product_update_product_install_msg)).setSmallIcon(R.drawable.icon_notification).setContentIntent(notifyPendingIntent).setWhen(0L).build();
	      }
	      else
	      {
	        installNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_product_install_title)).setContentTitle(context.getString(R.string.product_update_product_install_title)).setContentText(context.getString(R.string.product_update_product_install_msg)).setSmallIcon(R.drawable.icon_notification).setContentIntent(notifyPendingIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, installNotification);
	      break;
	    case 3:
	      // The content intent wraps an empty Intent, so unlike the failure results, tapping this
	      // one does not start the service again.
	      PendingIntent ineffectivePendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

	      Notification ineffectiveNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        ineffectiveNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_no_update_needed)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(ineffectivePendingIntent).setWhen(0L).build();
	      }
	      else
	      {
	        ineffectiveNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_no_update_needed)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(ineffectivePendingIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, ineffectiveNotification);
	      break;
	    // Failed result; tapping starts the service again. The default branch below shows the same
	    // text.
	    case 6:
	      Intent failedNotificationIntent = new Intent(context, UpdateProductService.class);
	      PendingIntent failedContentIntent = PendingIntent.getService(context, 0, failedNotificationIntent, 0);

	      Notification failedNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        failedNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_failed)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(failedContentIntent).setWhen(0L).build();
	      }
	      else
	      {
	        failedNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_failed)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(failedContentIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, failedNotification);
	      break;
	    // File-damaged result; tapping starts the service again.
	    case 4:
	      Intent damagedNotificationIntent = new Intent(context, UpdateProductService.class);
	      PendingIntent damagedContentIntent = PendingIntent.getService(context, 0, damagedNotificationIntent, 0);

	      Notification fileDamagedNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        fileDamagedNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_file_damaged)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(damagedContentIntent).setWhen(0L).build();
	      }
	      else
	      {
	        fileDamagedNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_file_damaged)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(damagedContentIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, fileDamagedNotification);
	      break;
	    // Network-problem result, which startUpdate posts when Utils reports no connection.
	    // Tapping starts the service again.
	    case 7:
	      Intent netprobNotificationIntent = new Intent(context, UpdateProductService.class);
	      PendingIntent netprobContentIntent = PendingIntent.getService(context, 0, netprobNotificationIntent, 0);

	      Notification probNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        probNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_network_problem)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(netprobContentIntent).setWhen(0L).build();
	      }
	      else
	      {
	        probNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_network_problem)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(netprobContentIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, probNotification);
	      break;
	    // Limited-space result; tapping starts the service again.
	    case 5:
	      Intent overflowNotificationIntent = new Intent(context, UpdateProductService.class);
	      PendingIntent overflowContentIntent = PendingIntent.getService(context, 0, overflowNotificationIntent, 0);

	      Notification overflowNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        overflowNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_limited_space)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(overflowContentIntent).setWhen(0L).build();
	      }
	      else
	      {
	        overflowNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_limited_space)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(overflowContentIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, overflowNotification);
	      break;
	    default:
	      Intent defaultNotificationIntent = new Intent(context, UpdateProductService.class);

	      PendingIntent defaultContentIntent = PendingIntent.getService(context, 0, defaultNotificationIntent, 0);

	      Notification defaultNotification = null;
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        String channelId = "update_product_service_notification_channel";
	        defaultNotification = new Notification.Builder(context, channelId).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_failed)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(defaultContentIntent).setWhen(0L).build();
	      }
	      else
	      {
	        defaultNotification = new NotificationCompat.Builder(context).setTicker(context.getString(R.string.product_update_result_title)).setContentTitle(context.getString(R.string.product_update_result_title)).setContentText(context.getString(R.string.product_update_failed)).setSmallIcon(R.drawable.ico_notification_list_update).setContentIntent(defaultContentIntent).setWhen(0L).build();
	      }

	      notificationManager.notify(resultNotificationId, defaultNotification);
	    }
	  }

	  /**
	   * Precondition: setNotification(context, 0) has already run in this process, since this
	   * method reads notificationManager, updatingNotification or compatBuilder without building
	   * them.
	   */
	  public static void showNotification()
	  {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	      notificationManager.notify(updatingNotificationId, updatingNotification);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	      String channelId = "update_product_service_notification_channel";
	      String channelName = "Update product service notification";
	      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

	      // Creating the channel again with the same id leaves the existing channel as it is, so
	      // repeating this here only ensures it exists before notify.
	      notificationManager.createNotificationChannel(channel);
	      notificationManager.notify(updatingNotificationId, updatingNotification);
	    } else {
	      // A fresh Notification is built from the kept builder on each call.
	      notificationManager.notify(updatingNotificationId, compatBuilder.build());
	    }
	  }

	  /**
	   * Type 0 cancels the progress slot and every other value cancels the shared result slot; for
	   * example, onStart passes 2 and clears whatever result is showing.
	   */
	  public static void clearNotification(Context context, int notificationType)
	  {
	    Log.d(LOG_TAG, "clearNotification,type = " + notificationType);
	    NotificationManager manager = (NotificationManager)context.getSystemService("notification");

	    if (0 == notificationType) {
	      manager.cancel(updatingNotificationId);
	    } else {
	      manager.cancel(resultNotificationId);
	    }
	  }

	  public static void clearUpdatingNotification(Context context)
	  {
	    clearNotification(context, 0);
	  }

	  public static String ensureCacheDir(Context context) {
	    // "mounted" is the value of Environment.MEDIA_MOUNTED. The result of mkdirs is ignored, so
	    // the returned path may not exist if creation failed.
	    if (Environment.getExternalStorageState().equals("mounted")) {
	      cacheDir = Environment.getExternalStorageDirectory()
	        .getAbsolutePath() + "/" + "mobile_security" + "/";

	      new File(cacheDir).mkdirs();
	    } else {
	      cacheDir = context.getFilesDir().getAbsolutePath() + "/" + "product" + "/";

	      new File(cacheDir).mkdirs();
	      // Mode 775 (rwxrwxr-x) lets group and others read and traverse the internal folder; only
	      // this internal fallback gets chmod.
	      chmodPath(cacheDir);
	    }

	    return cacheDir;
	  }

	  /**
	   * Runs chmod as a separate process and blocks until it exits, logging success only for exit
	   * code 0. Exceptions are printed rather than thrown, and the process is always destroyed in
	   * the finally block.
	   */
	  public static void chmodPath(String path) {
	    Process proc = null;
	    try {
	      proc = Runtime.getRuntime().exec("chmod 775 " + path);
	      int result = proc.waitFor();
	      if (result == 0)
	        Log.d(LOG_TAG, "chmod " + path + "success");
	      else
	        Log.d(LOG_TAG, "chmod " + path + "failed");
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      if (proc != null)
	        proc.destroy();
	    }
	  }

	  /**
	   * Also sets the static cacheDir through ensureCacheDir. Returns null both when no .apk is
	   * present and when the .apk found is signed differently from the installed app.
	   */
	  public static String findApkPath(Context context) {
	    String cacheDir = ensureCacheDir(context);
	    String path = findApkInDir(cacheDir);
	    if ((path != null) && (!hasMatchingSignature(context, path))) {
	      Log.w(LOG_TAG, "Apk signature does not match the installed app: " + path);
	      return null;
	    }
	    return path;
	  }

	  /**
	   * Reads the signing certificates from the archive and from the installed package, then
	   * compares the two arrays element by element in order. An archive with no readable
	   * signatures, or any exception, counts as a mismatch.
	   */
	  private static boolean hasMatchingSignature(Context context, String path) {
	    try {
	      PackageManager pm = context.getPackageManager();
	      PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
	      if ((archiveInfo == null) || (archiveInfo.signatures == null) || (archiveInfo.signatures.length == 0)) {
	        return false;
	      }
	      PackageInfo ownInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	      return Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
	    } catch (Exception e) {
	      Log.e(LOG_TAG, "failed to read apk signature: " + path);
	      return false;
	    }
	  }

	  /**
	   * The suffix test is case-insensitive, so "Update.APK" matches. The first match in listFiles
	   * order is returned, and that order is not defined, so with several .apk files the choice
	   * can vary.
	   */
	  public static String findApkInDir(String path) {
	    File file = new File(path);
	    if ((!file.exists()) || (file.listFiles() == null)) {
	      return null;
	    }
	    for (File apk : file.listFiles()) {
	      String name = apk.getName().toLowerCase();
	      if (name.endsWith(".apk")) {
	        return apk.getAbsolutePath();
	      }
	    }
	    return null;
	  }

	  /**
	   * Stores the lookup result in the static apkPath, which setNotification type 2 later reads.
	   */
	  private boolean hasApkFile() {
	    apkPath = findApkPath(getApplicationContext());
	    return apkPath != null;
	  }

	  /**
	   * Empties the external folder, when storage is mounted, and the internal folder, keeping
	   * both root folders so later writes can reuse them.
	   */
	  public static void clearProductDirs(Context context) {
	    String sdcardPath;
	    if (Environment.getExternalStorageState().equals("mounted")) {
	      sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	      String sdcardFullPath = sdcardPath + "/" + "mobile_security" + "/";
	      Log.d(LOG_TAG, "APK in Sdcard path = " + sdcardFullPath);
	      deleteRecursive(sdcardFullPath, false);
	    }

	    String systemCachedFullPath = context.getFilesDir().getAbsolutePath() + "/" + "product" + "/";

	    Log.d(LOG_TAG, "APK in memory of system path = " + systemCachedFullPath);
	    deleteRecursive(systemCachedFullPath, false);
	  }

	  /**
	   * Every branch ends in stopSelf, either directly or through endWithoutDownload, which is
	   * what resets isUpdating through onDestroy.
	   */
	  private void startUpdate()
	  {
	    boolean isMobileNetworkConnected = Utils.isNetworkConnected(getApplicationContext());

	    if (!isMobileNetworkConnected) {
	      Log.w(LOG_TAG, "Mobile network status is DISCONNECTED");
	      setNotification(getApplicationContext(), 7);
	      stopSelf();
	    }
	    else if (!hasApkFile()) {
	      Log.d(LOG_TAG, "Apk does not exist, download a new APK.");
	      clearProductDirs(getApplicationContext());
	      this.currentVersion = VersionInfo.getVersion();
	      endWithoutDownload();
	    }
	    else {
	      Log.d(LOG_TAG, "Apk exist, check its version.");

	      this.currentVersion = 
	        TmmsAntiMalwareJni.getCurrentDownloadProductVersion();

	      if ((this.currentVersion == null) || (this.currentVersion.split("\\.").length != 3))
	      {
	        Log.d(LOG_TAG, "can not find Apk version or the version format illegal, download a new APK.");

	        clearProductDirs(getApplicationContext());
	        this.currentVersion = VersionInfo.getVersion();
	        endWithoutDownload();
	      }
	      else if (!TmmsAntiMalwareJni.checkDownloadProductSize())
	      {
	        Log.d(LOG_TAG, "Apk size does not match, download a new APK.");

	        clearProductDirs(getApplicationContext());
	        this.currentVersion = VersionInfo.getVersion();
	        endWithoutDownload();
	      }
	      else {
	        Log.d(LOG_TAG, "check if it need to download a new APK, current APK version=" + this.currentVersion);
	        // A return of -2 is taken to mean the cached APK is current, so the install
	        // notification is posted using the apkPath that hasApkFile just stored.
	        int ret = doUpdateCheck(getApplicationContext(), this.currentVersion);
	        if (ret == -2) {
	          Log.d(LOG_TAG, "The latest Apk exist, lanuch install without download. ret= " + ret);
	          setNotification(getApplicationContext(), 2);
	          stopSelf();
	        }
	        else {
	          Log.d(LOG_TAG, "The pre-download Apk is old, delete it and down a new APK.");
	          // Unlike the other discard branches, currentVersion is not reset here, so
	          // endWithoutDownload checks the cached APK's version.
	          clearProductDirs(getApplicationContext());
	          endWithoutDownload();
	        }
	      }
	    }
	  }

	  // No APK is downloaded here: the check for currentVersion gives the result (-2: no update
	  // needed), and the service stops so that the busy flag is reset and the next start is taken.
	  private void endWithoutDownload()
	  {
	    // A result of -2 posts type 3 (no update needed); any other value posts type 6 (failed).
	    setNotification(getApplicationContext(), doUpdateCheck(getApplicationContext(), this.currentVersion) == -2 ? 3 : 6);
	    stopSelf();
	  }

	  /**
	   * Static entry point that works without starting the service. It checks the installed
	   * version, and only a result of -1 posts the update-available notification, whose tap then
	   * starts this service.
	   */
	  public static void checkProductUpdate(Context context)
	  {
	    Log.d(LOG_TAG, "Do product update check");
	    boolean isMobileNetworkConnected = Utils.isNetworkConnected(context);

	    if (!isMobileNetworkConnected) {
	      Log.w(LOG_TAG, "Network not exist, do not check product update, and reset next alarm to a new random time!");

	      return;
	    }

	    // Run only for its side effect of creating the folder and setting cacheDir; the returned
	    // path is not used here.
	    ensureCacheDir(context);
	    String version = VersionInfo.getVersion();

	    int ret = doUpdateCheck(context, version);

	    Log.d(LOG_TAG, "In checkProductUpdate, doUpdateCheck return = " + ret);
	    if (ret == -1) {
	      showUpdateAvailableNotification(context);
	    }
	  }

	  // Always reports that no update is needed.
	  public static int doUpdateCheck(Context context, String version) {
	    return -2;
	  }

	  /**
	   * Posts under the string resource id product_update_title, the id onStart cancels. Tapping
	   * it starts this service, and on the first call it also captures the system's notification
	   * text styling.
	   */
	  public static void showUpdateAvailableNotification(Context context)
	  {
	    Notification notification = new Notification(R.drawable.icon_notification, null, System.currentTimeMillis());

	    Intent notificationIntent = new Intent(context, UpdateProductService.class);
	    PendingIntent contentIntent = PendingIntent.getService(context, 0, notificationIntent, 0);

	    String title = context.getString(R.string.product_update_title);

	    String info = context.getString(R.string.product_update_msg);

	    NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	      String channelId = "update_product_service_notification_channel";
	      String channelName = "Update product service notification";
	      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

	      notificationManager.createNotificationChannel(channel);

	      notification = new Notification.Builder(context, channelId).setTicker(null).setContentTitle(title).setContentText(info).setSmallIcon(R.drawable.icon_notification).setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build();
	    }
	    else
	    {
	      notification = new NotificationCompat.Builder(context).setTicker(null).setContentTitle(title).setContentText(info).setSmallIcon(R.drawable.icon_notification).setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build();
	    }

	    notificationManager.notify(R.string.product_update_title, notification);

	    Log.d(LOG_TAG, "Begin to show Update new product notification");

	    // Styling is captured only while either color is still unknown. The content view is
	    // inflated into a throwaway LinearLayout and never shown; any exception, including a null
	    // contentView, is logged and the colors stay null.
	    if ((titleTextColor == null) || (msgTextColor == null)) {
	      try {
	        LinearLayout parent = new LinearLayout(context);
	        ViewGroup contentView = (ViewGroup)notification.contentView.apply(context, parent);
	        extractNotificationColors(context, contentView);
	      } catch (Exception e) {
	        Log.e(LOG_TAG, "extractColors error");
	        e.printStackTrace();
	      }
	    }
	  }

	  // Reads the system's notification title/text colors and sizes (in sp) from an inflated notification view.
	  private static void extractNotificationColors(Context context, ViewGroup root)
	  {
	    // Walks the view tree depth-first, recursing into nested ViewGroups and matching TextViews
	    // by their exact text against the title and message strings. A TextView that matches
	    // neither string is ignored.
	    int totalChildren = root.getChildCount();
	    for (int i = 0; i < totalChildren; i++)
	      if ((root.getChildAt(i) instanceof TextView)) {
	        TextView textView = (TextView)root.getChildAt(i);
	        String text = textView.getText().toString();

	        if (context.getString(R.string.product_update_title).equals(text)) {
	          // getDefaultColor takes the color the view uses in its default state.
	          titleTextColor = textView.getTextColors().getDefaultColor();
	          titleTextSize = textView.getTextSize();

	          DisplayMetrics displayMetrics = new DisplayMetrics();
	          WindowManager wm = (WindowManager)context.getSystemService("window");
	          Display display = wm.getDefaultDisplay();
	          display.getMetrics(displayMetrics);
	          // getTextSize gives pixels, and dividing by scaledDensity gives sp; for example 42
	          // px at scaledDensity 3.0 becomes 14 sp, which setTextSize later reads back as sp.
	          titleTextSize = titleTextSize / displayMetrics.scaledDensity;
	        } else if (context.getString(R.string.product_update_msg).equals(text))
	        {
	          msgTextColor = textView.getTextColors()
	            .getDefaultColor();
	          msgTextSize = textView.getTextSize();

	          DisplayMetrics displayMetrics = new DisplayMetrics();
	          WindowManager wm = (WindowManager)context.getSystemService("window");
	          Display display = wm.getDefaultDisplay();
	          display.getMetrics(displayMetrics);
	          // The message size is converted from pixels to sp the same way as the title size.
	          msgTextSize = msgTextSize / displayMetrics.scaledDensity;
	        }
	      } else if ((root.getChildAt(i) instanceof ViewGroup)) {
	        extractNotificationColors(context, (ViewGroup)root.getChildAt(i));
	      }
	  }
	}
