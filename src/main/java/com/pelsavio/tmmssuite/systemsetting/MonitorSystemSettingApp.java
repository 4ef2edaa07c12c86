/*
 * Polls the foreground app every half second and, when its package contains
 * "com.android.settings", starts SysSettingBlockActivity over it. run finds the foreground package
 * in a way that depends on the API level: the top task before Lollipop, the first foreground
 * process on 5.0, and the most recently used usage-stats entry from 5.1 on. From 5.1 on, if the
 * usage-stats app-op is not allowed, it starts ForResultActivity instead. shouldBlock decides each
 * package. The static skipBlock flag holds off the block screen until a package that is neither
 * blocked nor this app reaches the foreground.
 */
package com.pelsavio.tmmssuite.systemsetting;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.UsageStatistics;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import java.util.List;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class MonitorSystemSettingApp implements Runnable {	
	private static final String LOG_TAG = "MonitorSystemSettingApp";
	/**
	 * Volatile so that stop, called from another thread, is seen by the loop in run. The flag is
	 * read once per pass, so the loop ends after the current pass and its sleep.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Static, so every monitor instance shares it. While it is true, a blocked package is let
	 * through instead of being covered by SysSettingBlockActivity.
	 */
	private static boolean skipBlock = false;
	private static List<ActivityManager.RunningAppProcessInfo> cachedProcesses = null;
	
	private ActivityManager activityManager = null;
	private Context context = null;	

	public MonitorSystemSettingApp(ActivityManager activityManager, Context context) {	
		this.activityManager = activityManager;
		this.context = context;
		stopRequested = false;
	}
	
	/**
	 * Synchronized on the class. run also calls it to clear the flag.
	 */
	public synchronized static void setSkipBlock(boolean block) {
		skipBlock = block;
	}
	
	@Override
	public void run() {
		// Without both there is nothing to query or launch, so the thread ends at once.
		if (null == activityManager || null == context) {
			return;
		}
		while(!stopRequested) {
			// Only the pre-Lollipop branch fills the short class name, and shouldBlock needs it
			// only there. Both values stay empty when no foreground app is found.
			String shortclassname = "";
			String currentPkg = "";
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// getRunningTasks(1) returns at most the top task, and its top activity supplies
				// both the package and the class name.
				ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
				shortclassname = cn.getShortClassName();
				currentPkg = cn.getPackageName();
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				// Android 5.0: take the first foreground process
				List<ActivityManager.RunningAppProcessInfo> runningAppList = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo run : runningAppList) {
					if (run.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						// The first package hosted by that process is taken as the foreground app.
						currentPkg = run.pkgList[0];
						break;
					}
				}
			} else {
				// Android 5.1 and later
				try {
					PackageManager pm = context.getPackageManager();
					ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
					AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
					// Usage stats can be read only when this app's own uid holds the
					// GET_USAGE_STATS app-op.
					int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.uid, appInfo.packageName);
					if (mode != AppOpsManager.MODE_ALLOWED) {
						Log.d(LOG_TAG, "the mode is " + mode);
						// The isShowing check stops each half-second pass from launching the
						// request screen again while it is already up.
						if (!ForResultActivity.isShowing()) {
							Intent intentRequestForResult = new Intent();
							intentRequestForResult.putExtra("EXTRA_REQ", 108);
							intentRequestForResult.setClass(context.getApplicationContext(), ForResultActivity.class);
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
							intentRequestForResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intentRequestForResult.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intentRequestForResult.putExtra("isFromAntiTheft", false);
							intentRequestForResult.putExtra("EXTAR_INTENT", intent);
							context.startActivity(intentRequestForResult);
						}
					} else {
						// get current foreground app's package name.
						TreeMap<Long, UsageStats> sortedUsageStats = null;
						List<UsageStats> applicationStats = UsageStatistics.getUsageStats(context);
						if (applicationStats != null) {
							// Keyed by last-used time, so lastKey gives the most recent app. For
							// times 1000 and 5000, the package of the 5000 entry wins, and an
							// equal time replaces the earlier entry.
							sortedUsageStats = new TreeMap<Long, UsageStats>();
							for (UsageStats usageStats : applicationStats) {
								sortedUsageStats.put(usageStats.getLastTimeUsed(), usageStats);
							}
							if (sortedUsageStats != null && !sortedUsageStats.isEmpty()) {
								currentPkg = sortedUsageStats.get(sortedUsageStats.lastKey()).getPackageName();
								Log.d(LOG_TAG, "according to UsageStatistics, currentPkg = " + currentPkg);
							}
							sortedUsageStats.clear();
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			
			if (null != currentPkg && shouldBlock(currentPkg, shortclassname)) {
				if (!skipBlock) {
					Intent intent = new Intent(context, SysSettingBlockActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
			} else {
				// Reached for a package that is not blocked. Any app other than this one clears
				// skipBlock, so the next visit to a blocked package is covered again.
				if (!currentPkg.equals(context.getPackageName()))
					setSkipBlock(false);
			}
			
			// Sleep 0.5 second
			try {
				// An InterruptedException is swallowed and does not end the loop, whose condition
				// checks only stopRequested.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}

	public void stop() {
		stopRequested = true;
	}	
	
	/**
	 * Returns true only for a package containing "com.android.settings". From Lollipop on, the
	 * package alone decides. Earlier, the short class name must also contain "setting" in any
	 * case: ".Settings" lowercases to ".settings" and matches. Returns false for this app, for an
	 * unknown package, and for a system app whose package contains "launcher" or is the package
	 * installer.
	 */
	private boolean shouldBlock(String currentActivityPkg, String shortclassname) {
		boolean shouldBlock = false;
		if (null != context) {
			// If it is Tmms activity, return false
			if (!currentActivityPkg.equals(context.getPackageName())) {
				PackageInfo info = null;
				try {
					// The PackageInfo is read only for the FLAG_SYSTEM bit below. An unknown name
					// returns false.
					info = context.getPackageManager().getPackageInfo(currentActivityPkg, PackageManager.GET_PERMISSIONS);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return shouldBlock;
				}
				// If it is a system launcher or the package installer, return false
				boolean mightBeLauncher = (currentActivityPkg.contains("launcher") || "com.android.packageinstaller".equals(currentActivityPkg));
				if (mightBeLauncher) {
					if (info == null) {
						Log.d(LOG_TAG, "PackageInfo is null");
						return shouldBlock;
					}
					// A launcher or the installer is exempt only when it carries FLAG_SYSTEM;
					// otherwise it falls through to the settings check.
					if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						return shouldBlock;
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentActivityPkg.contains("com.android.settings")) {
					shouldBlock = true;
				} else if (currentActivityPkg.contains("com.android.settings")
						&& shortclassname.toLowerCase().contains(
								"Setting".toLowerCase()))
					shouldBlock = true;
			}
		} else
			Log.d(LOG_TAG, "Context is null.");
		return shouldBlock;
	}
}
