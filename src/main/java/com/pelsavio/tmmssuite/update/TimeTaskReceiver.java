/*
 * Receives scheduled broadcasts and runs one job for each recognised action string. The jobs are
 * product and pattern update checks, app-inventory and app-scan-result uploads, a MARS SDK pattern
 * update, a MITM certificate download, clearing the product-update notification, the license
 * notification and a policy-sync broadcast. A scheduled update stores the context in appContext
 * and then posts updateRunnable on the handler. The runnable reads that field, so the field must
 * be set first. The product-update and app-scan-result jobs re-arm their alarms through
 * AlarmCheckHelp, passing true when no network is connected. The MARS pattern update and the
 * certificate download run on new threads.
 */
package com.pelsavio.tmmssuite.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.appcontrol.UploadManager;
import com.pelsavio.tmmssuite.cert.DownloadMitmCertThread;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.setting.ScanSetting;
import com.pelsavio.tmmssuite.updateproduct.UpdateProductService;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.Notification4License;
import com.pelsavio.tmmssuite.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class TimeTaskReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = LogTagUtil.getTag(TimeTaskReceiver.class);
	/**
	 * A Handler built with no Looper binds to the looper of the thread that constructs the
	 * receiver, and updateRunnable runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only by doScheduledUpdate, just before updateRunnable is posted, so it is null until a
	 * scheduled update has run.
	 */
	Context appContext = null;

	private Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Only product type 1 checks for a product update; for other types the runnable does
			// nothing.
			if(GlobalConfig.getProductType() == 1)
			{
				UpdateProductService.checkProductUpdate(appContext);
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "onReceive, action = " + action);
		// Null or blank actions are dropped before any of the string comparisons below.
		if (action == null || action.trim().length() == 0) {
			Log.d(LOG_TAG, "onReceive, invalid action");
			return ;
		}
		
		 
		if ("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK".endsWith(action)){
			Log.d(LOG_TAG, "start schedule update");
			doScheduledUpdate(context);
		}
        else if ("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK".equals(action)){
            ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);       
            NetworkInfo ni=cm.getActiveNetworkInfo();
            // Roaming stays false when there is no active network, so the upload is then started
            // with isRoaming false.
            boolean isRoaming = false;
            if(ni!=null) isRoaming = ni.isRoaming();
            
            Log.d(LOG_TAG, "Get app info upload action, start app inventory upload.");
            UploadManager.startAppInventoryUpload(context, false , isRoaming);
        }
		else if ("com.pelsavio.tmmssuite.DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT".equals(action)) {
			// The upload runs only when the current weekday equals the value AlarmCheckHelp
			// returns for this context; on other days this action does nothing.
			if (AlarmCheckHelp.getWeekDay() == AlarmCheckHelp.getRandomWeek(context)) {
				Log.d(LOG_TAG, "start schedule upload app scan result");
				handleUploadAppScanResult(context);
			}
		} else if ("com.pelsavio.tmmssuite.DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT".equals(action)) {
			Log.d(LOG_TAG, "start schedule update marssdk pattern result");
			updateMarsSdkPattern(context);
		} else if ("com.pelsavio.tmmssuite.DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT".equals(action)) {
			Log.d(LOG_TAG, "start schedule download mitm cert result");
			downloadMitmCert(context);
		} else if ("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING".equals(action))
		{
			UpdateProductService.clearUpdatingNotification(context);
		} else if (AlarmCheckHelp.ACTION_LICENSE_CHECK.equals(action)) {
			Log.d(LOG_TAG, "start schedule license check");
			Notification4License.setNotification(context, 2);
		} else if (AlarmCheckHelp.ACTION_SYNC.equals(action)) {
			// SYNC_FROM 2: the scheduled sync (the pattern update sends 1)
			Log.d(LOG_TAG, "start schedule policy sync");
			// Passing a permission to sendBroadcast limits delivery to receivers that hold it.
			Intent syncPolicy = new Intent("com.pelsavio.tmmssuite.SYNC");
			syncPolicy.putExtra("SYNC_FROM", 2);
			context.sendBroadcast(syncPolicy, "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
		}
	}
	
	private void handleUploadAppScanResult(Context context) {
		// The upload starts whatever the connectivity. The check below only picks the flag for the
		// next scheduled upload: false when connected, true when offline.
		NetworkJobManager.getInstance(context).uploadAppScanResult(false, String.valueOf(System.currentTimeMillis()));
		if(Utils.isNetworkConnected(context))
		{
			AlarmCheckHelp.scheduleAppScanResultUpload(context, false);
		}else
		{
			AlarmCheckHelp.scheduleAppScanResultUpload(context, true);	
		}
	}
	
	private void updateMarsSdkPattern(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo net = cm.getActiveNetworkInfo();
	    // Needs an active, connected network. The update and the version read run on a new thread,
	    // so onReceive returns without waiting for them.
	    if(net !=null && net.isConnected())
	    {
	    	( new Thread(){
	        	public void run()
	        	{
	        		MarsSdkEngineManager.updatePatternAuto();
	        		
	        		String lastPatternVersion = MarsSdkEngineManager.getPatternVersion();
	        		Log.d(LOG_TAG, "update complete, last pattern version is " + lastPatternVersion);
	        	}
	        }).start();
	    	
	    }else
	    {
	    	Log.d(LOG_TAG, "no network connected, skip update marssdk pattern");
	    }
	}
	
	private void downloadMitmCert(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // Only a connected Wi-Fi network passes this check; mobile data alone skips the download.
	    if(wifiInfo !=null && wifiInfo.isConnected())
	    {
	    	String scanServerUrl = Utils.getServerUrl(context);
	    	(new DownloadMitmCertThread(context, scanServerUrl)).start();
	    	
	    }else
	    {
	    	Log.d(LOG_TAG, "no network connected, skip download mitm cert");
	    }
	}
	
	private void doScheduledUpdate(Context context)
	{	
		// appContext is assigned here, before updateRunnable is posted below, because the runnable
		// reads that field.
		TmmsAntiMalwareJni.setAppPath(context);
		appContext = context;
		
		// Enterprise edition starts the push service, others check the license notification
		if(GlobalConfig.getProductType() == 2)
		{
			AppPushService.start(appContext);
		} else
		{
			Log.d(LOG_TAG, "Check setNotification for license");
			Notification4License.setNotification(context, 2);
		}
		
		// When a pattern update is due, the pattern service starts and the product check waits 5 *
		// 60 * 1000 = 300000 ms (five minutes). Otherwise the product check is posted to run as
		// soon as the handler's thread is free.
		if (shouldRunPatternUpdate(context)) {
			Intent startUpdatePatternService = new Intent();
			startUpdatePatternService.setClassName(context, "com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService");
			context.startService(startUpdatePatternService);
			handler.postDelayed(updateRunnable, 5 * 60 * 1000);
		} else {
			handler.post(updateRunnable);
		}
		
		// Re-arms the product-update alarm, passing false when the network is connected and true
		// when it is not.
		if(Utils.isNetworkConnected(appContext))
		{
			AlarmCheckHelp.scheduleProductUpdate(context, false);
		}else
		{
			AlarmCheckHelp.scheduleProductUpdate(context, true);
		}
	}
	
	/**
	 * Returns true only if isRtUpdate() is true, the license is not expired for version types 1 or
	 * 3 or for product type 2, and the EOSKEY flag in NETWORK_PREF is unset.
	 * UpdatePatternService.checkScheduleUpdate must also return true. Any failed condition only
	 * logs and leaves the result false.
	 */
	private boolean shouldRunPatternUpdate(Context context) {
		boolean schedulePatternUpdate = false;
		ScanSetting scanSetting = new ScanSetting(context);
		if (!scanSetting.isRtUpdate()) {
			Log.e(LOG_TAG, "UpdatePatternService onStart, isRtUpdate = false, return");
		} else if ((GlobalConfig.getVersionType() == 1 || GlobalConfig.getVersionType() == 3) && LicenseStatus.isLicenseExpired(context)) {
			Log.d(LOG_TAG, "onStart, JP_VERSION License expired!");
		} else if (GlobalConfig.getProductType() == 2 && LicenseStatus.isLicenseExpired(context)) {
			Log.d(LOG_TAG, "onStart, TMMSSUITE_ENTERPRISE License expired!");
		} else {
			SharedPreferences networkSpfPreferences = context.getSharedPreferences("NETWORK_PREF", 0);
			boolean isEOS = networkSpfPreferences.getBoolean("EOSKEY", false);
			if(isEOS)
			{
				Log.d(LOG_TAG, "schedule check EOS = true, do not do schedule update!");
			} else if (UpdatePatternService.checkScheduleUpdate(context)) {
				Log.d(LOG_TAG, "in checkPatternUpdate, checkScheduleUpdate return true");
				schedulePatternUpdate = true;
			} else {
				Log.d(LOG_TAG, "in checkPatternUpdate, checkScheduleUpdate return false");
			}
		}
		return schedulePatternUpdate;
	}
}
