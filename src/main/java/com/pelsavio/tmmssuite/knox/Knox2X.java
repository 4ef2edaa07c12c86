/*
 * Adapts the Knox 1 adapter to the Knox 2 API, where a container is created from a registered
 * configuration type. createContainer first clones and registers a password configuration under a
 * unique name, then creates the container from that name and gets its id back directly. Removal,
 * browser, application and install methods are overridden to use KnoxContainerManager, while the
 * password, account, camera, reset and lock methods still run the inherited
 * EnterpriseContainerManager code. Missing containers go through the inherited
 * checkContainerExists.
 */
package com.pelsavio.tmmssuite.knox;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Knox2X extends Knox1X {
	public static final String TAG = "Knox2X";
	private static final EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance();

	
	/**
	 * Clones the "knox-b2b" configuration type under containerName and registers it, so the next
	 * KnoxContainerManager.createContainer call can use that name. Every per-class character
	 * minimum is zeroed first, so only those the level sets remain.
	 */
	@SuppressLint("InlinedApi")
	private void configurePasswordType(Context context, String containerName, int pwLen, int level){		
		KnoxConfigurationType kmc = KnoxContainerManager.getConfigurationTypeByName("knox-b2b").clone(containerName);
		Log.d(TAG, "minLength: "+pwLen+" minComplexChars: "+level);
		kmc.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
		kmc.setPasswordMinimumLength(pwLen);
		kmc.setPasswordMinimumLetters(0);
		kmc.setPasswordMinimumLowerCase(0);
		kmc.setPasswordMinimumNonLetters(0);
		kmc.setPasswordMinimumNumeric(0);
		kmc.setPasswordMinimumSymbols(0);
		kmc.setPasswordMinimumUpperCase(0);
		// level picks the required classes: 1 needs a digit, 2 adds a symbol, 3 adds an uppercase
		// letter, and any other value, such as 0 or 4, also adds a lowercase letter, making it the
		// strictest choice.
		if(level == 1) {
			kmc.setPasswordMinimumNumeric(1);
		}else if(level == 2) {	
			kmc.setPasswordMinimumNumeric(1);
			kmc.setPasswordMinimumSymbols(1);			
		}else if (level == 3) {	
			kmc.setPasswordMinimumNumeric(1);
			kmc.setPasswordMinimumSymbols(1);			
			kmc.setPasswordMinimumUpperCase(1);		
		}else {
			kmc.setPasswordMinimumNumeric(1);
			kmc.setPasswordMinimumSymbols(1);			
			kmc.setPasswordMinimumUpperCase(1);	
			kmc.setPasswordMinimumLowerCase(1);	
		}
		
		KnoxContainerManager.addConfigurationType(context, kmc);
	}

	@Override
	public int createContainer(Context context, ContainerCreateCallback callback, int pwLen, int level){
		
		int result = -1;		
		try {
			// The current time in milliseconds makes the name unique per call, so each creation
			// registers its own configuration type.
			String containerName = "tm-tmms-mdm"+System.currentTimeMillis();	
			configurePasswordType(context, containerName, pwLen, level);		
			result = KnoxContainerManager.createContainer(containerName);
			// A positive result is the new container id and is only returned, not passed to the
			// callback. Zero or a negative code sends -1 to the callback and is returned as well.
			// Exceptions other than SecurityException reach the caller.
			if (result <= 0) {
				Log.e(TAG, "Cannot create knox container, error code: " + result);
				callback.onCreateResult(-1);
			}else{
				Log.d(TAG, "Container created with id:" + result);
			}

		} catch (SecurityException e) {
			Log.e(TAG, "Create Container Exception: " + e);
			callback.onCreateResult(-1);
		}
		return result;
	}

	@Override
	public void removeContainer(Context context, int containerId, ContainerRemoveCallback callback){
		// -1202 is only the value kept when removeContainer throws. Zero tells the callback the
		// container is removed; any other result falls back to the existence check, as in Knox1X.
		int result = -1202;
		try{
			result = KnoxContainerManager.removeContainer(containerId);
			Log.d(TAG, "removeContainer with result: " + result);
		}catch (Exception e){
			Log.e(TAG, "removeContainer Exception: " + e);
		}

		if(result!= 0){
			boolean containerNotExists = !EnterpriseContainerManager.doesContainerExists(containerId);
			if(callback!=null){
				callback.onRemoveResult(containerNotExists);
			}
		}else if(callback!=null){
			// A zero result reports removal at once, without waiting for any status callback.
			callback.onRemoveResult(true);
		}
	}
	
	@Override
	public void applyBrowserPolicy(Context context, int containerId, boolean isAutoFillSettingEnabled,
			boolean isCookiesSettingEnabled, boolean isForceFraudWarning,
			boolean isJavaScriptEnabled, boolean isPopupsEnabled,
			boolean enableProxy, String proxyHost, String proxyPort) {
		try {
			// Same steps as the Knox1X version, but the browser policy comes from
			// KnoxContainerManager, whose lookup also takes the context.
			KnoxContainerManager cm = knoxManager.getKnoxContainerManager(context, containerId);
			checkContainerExists(context, cm);
			BrowserPolicy bp = cm.getBrowserPolicy();
			if(!bp.setAutoFillSetting(isAutoFillSettingEnabled)){
				Log.d(TAG, " setAutoFillSetting failed: " +isAutoFillSettingEnabled);
			}
			if(!bp.setCookiesSetting(isCookiesSettingEnabled)){
				Log.d(TAG, " setCookiesSetting failed: " +isCookiesSettingEnabled);
			}
			if(!bp.setForceFraudWarningSetting(isForceFraudWarning)){
				Log.d(TAG, " setForceFraudWarningSetting failed: " +isForceFraudWarning);
			}
			if(!bp.setJavaScriptSetting(isJavaScriptEnabled)){
				Log.d(TAG, " setJavaScriptSetting failed: " +isJavaScriptEnabled);
			}
			if(!bp.setPopupsSetting(isPopupsEnabled)){
				Log.d(TAG, " setPopupsSetting failed: " +isPopupsEnabled);
			}
			if(enableProxy){
				String proxy = proxyHost.trim()+":"+proxyPort.trim();
				if(!bp.setHttpProxy(proxy)){ 
					Log.d(TAG, " setHttpProxy failed: " +proxy);
				}
			}else{
				if(!bp.clearHttpProxy()){
					Log.d(TAG, " clearHttpProxy failed");
				}
			}			
		}catch (SecurityException e) {
			Log.w(TAG, "applyBrowserPolicy SecurityException: " + e);
		}			
	}

	@Override
	public void applyApplicationPolicy(ComponentName admin, Context context, int containerId, boolean isBlackMode,
			String whiteAppsList, String blackAppsList, String appsList) {
		try {
			KnoxContainerManager cm = knoxManager.getKnoxContainerManager(context, containerId);
			checkContainerExists(context, cm);
			ApplicationPolicy ap = cm.getApplicationPolicy();
			// Both package lists are cleared first, so each call replaces the earlier application
			// policy instead of adding to it.
			if(!ap.clearAppPackageNameFromList()){
				Log.w(TAG, "clearAppPackageNameFromList failed");
			}
			List<String> whiteApps = Utils.splitAndTrim(whiteAppsList, ";");
			List<String> blackApps = Utils.splitAndTrim(blackAppsList, ";");
			List<String> appsFromMdm = Utils.splitAndTrim(appsList, ";");
			// appsList entries join the black list, so in black mode they are blocked along with
			// blackAppsList. The white list is used only outside black mode, and only when it is
			// non-empty.
			blackApps.addAll(appsFromMdm);
			
			if(isBlackMode){
				for(String pkg: blackApps){
					if(!ap.addAppPackageNameToBlackList(pkg)){
						Log.w(TAG, "addAppPackageNameToBlackList failed: " + pkg);
					}
				}
			}else if(!whiteApps.isEmpty()){
				for(String pkg: whiteApps){
					if(!ap.addAppPackageNameToWhiteList(pkg, true)){
						Log.w(TAG, "addAppPackageNameToWhiteList failed: " + pkg);
					}
				}
			}
			
			// Packages reported for state false are switched back to true unless appsList names
			// them, and then every appsList package is set to false. For a state list [a, b] and
			// appsList naming b, a is set true and b is set false.
			String[] stateList = ap.getApplicationStateList(false);
			if(stateList != null){
				List<String> whitelist = new ArrayList<String>();
				for(String pkg: stateList){
					if(!appsFromMdm.contains(pkg)){
						whitelist.add(pkg);
					}
				}
				if(!whitelist.isEmpty()){
					stateList = ap.setApplicationStateList(whitelist.toArray(new String[whitelist.size()]), true);
					// A null array from setApplicationStateList counts as failure and is only
					// logged.
					if(stateList==null){
						Log.w(TAG, "setApplicationStateList white failed: " + whitelist);
					}
				}
			}
			
			if(!appsFromMdm.isEmpty()){
				String[] blackToken = ap.setApplicationStateList(appsFromMdm.toArray(new String[appsFromMdm.size()]), false);
				if(blackToken == null){
					Log.w(TAG, "setApplicationStateList black failed: " + appsFromMdm);					
				}				
			}			
		}catch (SecurityException e) {
			Log.w(TAG, "applyRestrictionPolicy SecurityException: " + e);
		}		
	}


	/**
	 * Asks the application policy directly instead of scanning the package list as Knox1X does.
	 */
	@Override
	public boolean isApplicationInstalled(Context context, int containerId, String packageName, String applicationName) {
		boolean installed = false;
		try {
			KnoxContainerManager cm = knoxManager.getKnoxContainerManager(context, containerId);
			checkContainerExists(context, cm);
			ApplicationPolicy ap = cm.getApplicationPolicy();
			if(ap.isApplicationInstalled(packageName)){
				installed = true;
			}
		} catch(SecurityException e) {
			Log.w(TAG, "isApplicationInstalled SecurityException: " + e);
		}
		return installed;
	}

	@Override
	public boolean installApplication(Context context, int containerId, String apk, String pkg) {
		boolean result = false;
		try {
			KnoxContainerManager cm = knoxManager.getKnoxContainerManager(context, containerId);
			checkContainerExists(context, cm);
			ApplicationPolicy ap = cm.getApplicationPolicy();
			// Uninstallation of pkg is disabled only after a successful install. That call's
			// result is not checked, so the return reflects the install alone.
			result = ap.installApplication(apk, false);
			if (!result) {
				Log.w(TAG, "installApplication failed " + apk);
			} else {
				ap.setApplicationUninstallationDisabled(pkg);
			}
		} catch (SecurityException e) {
			Log.w(TAG, "installApplication SecurityException: " + e);
		}
		return result;
	}
}
