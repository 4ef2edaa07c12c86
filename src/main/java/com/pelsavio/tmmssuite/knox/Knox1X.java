/*
 * Drives a Knox container through the EnterpriseContainerManager API: creating and removing it,
 * pushing camera, browser, password, account and application rules into it, querying and
 * installing packages, and locking or unlocking it. Each per-container method looks the manager up
 * by id on the shared EnterpriseKnoxManager and then calls checkContainerExists. On a null manager
 * that call saves -1 as the stored id and throws a SecurityException, which the same method
 * catches and logs. Settings are applied one after another, and a false return is only logged, so
 * later settings still run. Creation and removal can finish later through KnoxCallback, which
 * turns Knox status codes into callback results.
 */
package com.pelsavio.tmmssuite.knox;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.ContainerRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.pelsavio.tmmssuite.util.Utils;

import java.util.Arrays;
import java.util.List;

public class Knox1X implements KnoxAdapter{
	
	private static final String TAG ="Knox1X";
	/**
	 * One manager instance is fetched when the class loads and shared by every method here; Knox2X
	 * keeps its own under the same name.
	 */
	private static final EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance();

	
	/**
	 * Takes an Object, which lets Knox2X pass its KnoxContainerManager too. A null manager resets
	 * the saved container id to -1 before throwing, and every caller catches the SecurityException
	 * itself.
	 */
	protected void checkContainerExists(Context context, Object obj){
		if(obj==null){
			KnoxManager.saveContainerId(context, -1);
			Log.w(TAG, "no container");
			throw new SecurityException("No container");
		}
	}

	/**
	 * The return value is always -1; a successful creation delivers its real id later, when
	 * KnoxCallback passes it to the create callback.
	 */
	@Override
	public int createContainer(Context context, ContainerCreateCallback callback, int pwLen, int level){
		boolean result = false;
		try {
			EnterpriseContainerCallback cb = new KnoxCallback(callback, null);
			result = EnterpriseContainerManager.createContainer(cb);
			Log.d(TAG, "CreateContainer with result: " + result);
		} catch (Exception e) {
			Log.e(TAG, "createContainer Exception: " + e);
		}
		// Only a request that returned false or threw is reported at once, with -1; an accepted
		// request is reported through KnoxCallback.
		if(!result){
			if(callback!=null){
				callback.onCreateResult(-1);
			}
		}
		return -1;
	}

	@Override
	public void removeContainer(Context context, int containerId, ContainerRemoveCallback callback){
		boolean result = false;
		try {
			EnterpriseContainerCallback cb = new KnoxCallback(null, callback);
			result = EnterpriseContainerManager.removeContainer(containerId, cb);
			Log.d(TAG, "removeContainer with result: " + result);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "removeContainer Exception: " + e);
		} catch (Exception e) {
			Log.e(TAG, "removeContainer Exception: " + e);
		}
		
		// When the request fails or throws, the callback learns whether the container is already
		// gone, so removing a missing id still reports true. An accepted request is answered by
		// KnoxCallback's removed status.
		if(!result){
			boolean containerNotExists = !EnterpriseContainerManager.doesContainerExists(containerId);
			if(callback!=null){
				callback.onRemoveResult(containerNotExists);
			}
		}
	}

	@Override
	public void applyCameraAndShareListPolicy(Context context, int containerId, boolean isCameraAllowed, boolean isShareAllowed) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			// A missing container ends the method here through the SecurityException caught below,
			// so no restriction is set.
			checkContainerExists(context, cm);
			ContainerRestrictionPolicy crp = cm.getContainerRestrictionPolicy();
			// The two restrictions are independent: a failed camera change is logged and the
			// share-list change is still attempted.
			if (!crp.setCameraState(isCameraAllowed)) {
				Log.w(TAG, "setCameraState failed");
			}
			if(!crp.allowShareList(isShareAllowed)){
				Log.w(TAG, "allowShareList failed");
			}		
		} catch (SecurityException e) {
			Log.w(TAG, "applyRestrictionPolicy SecurityException: " + e);
		}		
	}

	@Override
	public void applyBrowserPolicy(Context context, int containerId, boolean isAutoFillSettingEnabled,
			boolean isCookiesSettingEnabled, boolean isForceFraudWarning,
			boolean isJavaScriptEnabled, boolean isPopupsEnabled,
			boolean enableProxy, String proxyHost, String proxyPort) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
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
			// With the proxy enabled, host and port are trimmed and joined, so " proxy.local " and
			// " 8080" become "proxy.local:8080"; with it disabled any proxy is cleared. proxyHost
			// and proxyPort are read only when enableProxy is true.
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
		} catch (SecurityException e) {
			Log.w(TAG, "applyRestrictionPolicy SecurityException: " + e);
		}		
	}

	@Override
	@SuppressLint("InlinedApi")
	public void applyPasswordPolicy(ComponentName admin, Context context, int containerId, boolean isPassVisible, int pwLen, int attempts, int diffLen, int lockMins, 
			int pwHis, int pwAge, int level, int days) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);		
			ContainerPasswordPolicy cpp = cm.getPasswordPolicy();
			if(!cpp.setPasswordVisibilityEnabled(isPassVisible)){
				Log.w(TAG, "setPasswordVisibilityEnabled failed: " + isPassVisible);
			}
			cpp.setPasswordMinimumLength(admin, pwLen);
			if(!cpp.setMaximumFailedPasswordsForDeviceDisable(admin, attempts)){
				Log.w(TAG, "setMaximumFailedPasswordsForDeviceDisable failed: " + attempts);			
			}
			if(!cpp.setMinimumCharacterChangeLength(diffLen)){
				Log.w(TAG, "setMinimumCharacterChangeLength failed: " + diffLen);				
			}
			// Minutes are multiplied by 60 before the call, so a lockMins of 5 is passed as 300.
			if(!cpp.setMaximumTimeToLock(admin, lockMins * 60)){
				Log.w(TAG, "setMaximumTimeToLock failed: " + lockMins);				
			}
			cpp.setPasswordHistory(admin, pwHis);
			// Quality is fixed to complex whatever the inputs; level sets the minimum number of
			// complex characters and days the expiry.
			cpp.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
			cpp.setMinPasswordComplexChars(admin, level);
			cpp.setPasswordExpires(admin, days);
			// A change is forced only when the current password fails the policy just set; a
			// sufficient password short-circuits the check.
			if( !cpp.isActivePasswordSufficient() && !cpp.enforcePwdChange()) {
				Log.w(TAG, "enforcePwdChange failed");					
			}
			
		}catch (SecurityException e) {
			Log.w(TAG, "applyPasswordPolicy SecurityException: " + e);
		}												
	}

	@Override
	public void applyDeviceAccountPolicy(ComponentName admin, Context context, int containerId, String whiteList, String blackList) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);			
			DeviceAccountPolicy dap = cm.getDeviceAccountPolicy();
			List<String> whiteAccounts = Utils.splitAndTrim(whiteList, ";");
			List<String> blackAccounts = Utils.splitAndTrim(blackList, ";");
			
			// Each supported account type is reset: both addition lists are cleared, then refilled
			// from the given lists, so a call replaces earlier account policy rather than
			// extending it. An empty list is skipped, leaving that list cleared for the type.
			String[] accountTypes = dap.getSupportedAccountTypes();
			for(String accountType: accountTypes){
				if(!dap.clearAccountsFromAdditionBlackList(accountType)){
					Log.w(TAG, "clearAccountsFromAdditionBlackList failed");	
				}
				
				if(!dap.clearAccountsFromAdditionWhiteList(accountType)){
					Log.w(TAG, "clearAccountsFromAdditionWhiteList failed");	
				}			
				
				if(blackAccounts.size()>0 && !dap.addAccountsToAdditionBlackList(accountType, blackAccounts)){
					Log.w(TAG, "addAccountsToAdditionBlackList failed: " + blackAccounts);
				}
				
				if(whiteAccounts.size()>0 && !dap.addAccountsToAdditionWhiteList(accountType, whiteAccounts)){
					Log.w(TAG, "addAccountsToAdditionWhiteList failed: " + whiteAccounts);
				}		
			}
		} catch (SecurityException e) {
			Log.w(TAG, "applyRestrictionPolicy SecurityException: " + e);
		}		
	}

	@Override
	public void applyApplicationPolicy(ComponentName admin, Context context, int containerId, boolean isBlackMode, String whiteAppsList, String blackAppsList, String appsList) {
		try {
			// On this path only appsList takes effect; isBlackMode and the white and black lists
			// are not read.
			Log.d(TAG, "Don't support whiteApplicationList and blackApplicationList for KNOX 1.x.");
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);				
			ContainerApplicationPolicy cap = cm.getContainerApplicationPolicy();

			List<String> packages = Utils.splitAndTrim(appsList, ";");
			// Packages are compared against what the container reports installed. For installed
			// [a, b, c] and appsList naming b and x, b is disabled, a and c are enabled, and x is
			// skipped because it is not installed. A null package array leaves every application
			// unchanged.
			String[] installedApps = cap.getPackages();
			if(installedApps != null){
				List<String> installedAppsList = Arrays.asList(installedApps);
				for(String pkg: packages){
					if(installedAppsList.contains(pkg)){
						if(!cap.setDisableApplication(pkg)){
							Log.w(TAG, "setDisableApplication failed: " + pkg);
						}
					}
				}
				
				// Enabling every installed package missing from appsList undoes disables left by
				// an earlier call that named it.
				for(String installedPkg : installedAppsList){
					if(!packages.contains(installedPkg)){
						if(!cap.setEnableApplication(installedPkg)){
							Log.w(TAG, "setEnableApplication failed: " + installedPkg);
						}
					}
				}	
			}
		} catch (SecurityException e) {
			Log.w(TAG, "applyRestrictionPolicy SecurityException: " + e);
		}
	}

	@Override
	public boolean isApplicationInstalled(Context context, int containerId, String packageName, String applicationName) {
		boolean installed = false;
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);
			ContainerApplicationPolicy cap = cm.getContainerApplicationPolicy();
			String[] apps = cap.getPackages();
			if(apps != null){
				// An exact match of packageName against the container's package list; a missing
				// container or a null list gives false.
				installed = Arrays.asList(apps).contains(packageName);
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
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);
			ContainerApplicationPolicy cap = cm.getContainerApplicationPolicy();

			EnterpriseContainerCallback cb = new KnoxCallback(null, null);
			// The KnoxCallback has no listeners, so install status updates are only logged; the
			// method returns installPackage's own boolean.
			result = cap.installPackage(apk, 503, cb);
			if (!result) {
				Log.w(TAG, "installApplication failed " + apk);
			}
		} catch (SecurityException e) {
			Log.w(TAG, "installApplication SecurityException: " + e);
		}
		return result;
	}

	@Override
	public void resetPassword(Context context, int containerId) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);
			ContainerPasswordPolicy cpp = cm.getPasswordPolicy();
			if (!cpp.resetPassword()) {
				Log.w(TAG, "resetPassword failed");
			}
		} catch(SecurityException e) {
			Log.w(TAG, "resetPassword SecurityException: " + e);
		}
	}

	/**
	 * Lock and unlock use the same lookup-and-check steps; a false result from Knox is logged, not
	 * reported to the caller.
	 */
	@Override
	public void lockContainer(Context context, int containerId) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);
			if (!cm.lock()) {
				Log.w(TAG, "lock failed");
			}
		} catch(SecurityException e) {
			Log.w(TAG, "lock SecurityException: " + e);
		}
	}
	
	@Override
	public void unlockContainer(Context context, int containerId) {
		try {
			EnterpriseContainerManager cm = knoxManager.getEnterpriseContainerManager(containerId);
			checkContainerExists(context, cm);
			if (!cm.unlock()) {
				Log.w(TAG, "unlock failed");
			}
		} catch(SecurityException e) {
			Log.w(TAG, "unlock SecurityException: " + e);
		}
	}
	
}
