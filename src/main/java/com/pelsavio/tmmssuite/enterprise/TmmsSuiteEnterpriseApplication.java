/*
 * Enterprise-edition Application that configures the shared GlobalConfig and starts the app's
 * services at launch. The constructor fills GlobalConfig with edition-specific names, authorities
 * and activities, so they are set before any onCreate runs. onCreate does real work only in the
 * main process. There it sets up the context, pattern and engine paths, alarms and a keep-alive
 * service. Policy actions (phone lock, wipe, proxy, network and install services) run only while
 * the license is valid, followed by background services and a device-admin check. In MDM mode,
 * certificate work runs on threads: checkCertVerifyLevel passes this object as listener, so the
 * result returns to onCertVerifyResult, which may start a root-certificate install.
 */
package com.pelsavio.tmmssuite.enterprise;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.TmmsSuiteApplication;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.appcontrol.AppInstaller;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService;
import com.pelsavio.tmmssuite.build.BuildInfo;
import com.pelsavio.tmmssuite.cert.DownloadMitmCertThread;
import com.pelsavio.tmmssuite.enterprise.license.EnterpriseLicenseExpireDay;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util;
import com.pelsavio.tmmssuite.enterprise.register.GetCertVerifyLevelThread;
import com.pelsavio.tmmssuite.enterprise.register.InstallRootCertThread;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.service.KeepAliveService;
import com.pelsavio.tmmssuite.enterprise.service.MonitorService;
import com.pelsavio.tmmssuite.enterprise.service.PolicyEnforceService;
import com.pelsavio.tmmssuite.enterprise.util.EnterpriseHelper;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.sdcardmonitor.SdcardMonitor;
import com.pelsavio.tmmssuite.service.HttpJobExcuter;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.status.StatusManager;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;
import com.pelsavio.tmmssuite.update.AlarmCheckHelp;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.TraceLogger;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;

public class TmmsSuiteEnterpriseApplication extends TmmsSuiteApplication implements GetCertVerifyLevelThread.CertVerifyListener { 
    private static final String LOG_TAG = "tmmssuite."
            + TmmsSuiteEnterpriseApplication.class.getSimpleName();

    /**
     * Runs before onCreate, so TmmsSuiteApplication.onCreate already sees these GlobalConfig
     * values.
     */
    public TmmsSuiteEnterpriseApplication() {
        Log.i(LOG_TAG, "Enter TmmsSuiteEnterpriseApplication");
        TraceLogger.getInstance().log("Enter TmmsSuiteEnterpriseApplication");
        GlobalConfig.setWtpDatabaseName("com.pelsavio.tmmssuite.mdm.wtp.db");
        GlobalConfig.setWtpUrlAuthority("com.pelsavio.tmmssuite.mdm.provider.wtpurl");
        GlobalConfig.setScanAuthority("com.pelsavio.tmmssuite.mdm.provider.scan");
        GlobalConfig.setUpdateAuthority("com.pelsavio.tmmssuite.mdm.provider.update");
        GlobalConfig.setProductType(2);
        GlobalConfig.setProductEdition(2);
        GlobalConfig.setMainActivityName("com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
        GlobalConfig.setSplashActivityName("com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseSplashScreen");
        GlobalConfig.setLicenseExpireDay(new EnterpriseLicenseExpireDay());
        GlobalConfig.setFeatureActivities(new String[] {
                "com.pelsavio.tmmssuite.antimalware.ui.AntimalwareTab",
                "com.pelsavio.tmmssuite.wtp.ui.TmmsWtp",
                "com.pelsavio.tmmssuite.syslog.SysLogActivity",
                "com.pelsavio.tmmssuite.enterprise.license.ui.LicenseActivity" });
        GlobalConfig.setAppPackageName("com.pelsavio.tmmssuite.mdm");
        GlobalConfig.setBuildVariant(BuildInfo.getBuildVariant());
        Log.i(LOG_TAG, "Leave TmmsSuiteEnterpriseApplication");
    }

    @Override
    public void onCreate() {
        // The base class initialises first, before anything below reads GlobalConfig.
        super.onCreate();
        // Secondary processes of the app get only the base-class initialisation.
        if (AppUtils.isMainProcess()) {
            Log.i(LOG_TAG, "TmmsSuiteEnterpriseApplication enter onCreate");
			
			// A context set earlier is reused; otherwise the application context is stored, so
			// GlobalConfig.getContext() returns it for the later steps, including the sdcard
			// thread.
			Context appContext = GlobalConfig.getContext();
			if(appContext == null) {
				appContext = getApplicationContext();
				GlobalConfig.setContext(appContext);
			}
			
            HttpJobExcuter.init(appContext);
            this.checkCertVerifyLevel(appContext);
            this.downloadMitmCertIfNeeded(appContext);
            // Pattern folders are siblings of the files directory: with files dir
            // /data/user/0/pkg/files, the parent /data/user/0/pkg gives
            // /data/user/0/pkg/Library/pattern and /data/user/0/pkg/Library2/pattern. When
            // getFilesDir() returns null, the path is built from /data/data/ plus the package name
            // instead.
            if (appContext.getFilesDir() != null)
            {
                GlobalConfig.setPatternPath(appContext.getFilesDir().getParent() + "/Library/pattern");
                GlobalConfig.setBackupPatternPath(appContext.getFilesDir().getParent() + "/Library2/pattern");
            }
            else
            {
                GlobalConfig.setPatternPath("/data/data/" + this.getPackageName()
                        + "/Library/pattern");
                GlobalConfig.setBackupPatternPath("/data/data/" + this.getPackageName()
                        + "/Library2/pattern");
            }
            Log.d(LOG_TAG, "pattern path is " + GlobalConfig.getPatternPath());

            // engine temp files go to the external cache dir when available
            File dataDir = appContext.getExternalCacheDir();
            // Falls back to internal cache when external storage is not available, so dataDir is
            // non-null for the path below.
            if (dataDir == null)
                dataDir = appContext.getCacheDir();
            File engineDataDir = new File(dataDir.getAbsolutePath(), "mars_sdk");
            if (!engineDataDir.exists())
                engineDataDir.mkdirs();
            GlobalConfig.setEngineTempPath(engineDataDir.getAbsolutePath());
            // Called only after the pattern and engine paths above have been set.
            GlobalConfig.initialize(this.getApplicationContext());
            MarsSdkEngineManager.appContext = this.getApplicationContext(); 
			EnterpriseHelper.initialize(this.getApplicationContext());
			// Started on its own thread so onCreate does not wait on the sdcard monitor.
			new Thread(new Runnable() {
				@Override
				public void run() {
					SdcardMonitor.start(GlobalConfig.getContext());
				}
			}).start();

            // All four alarms are scheduled whether or not the license has expired.
            AlarmCheckHelp.setUpdateAlarm(appContext, false);
            AlarmCheckHelp.setScanAlarm(appContext, false);
            AlarmCheckHelp.setLicenseAlarm(appContext, false);
            AlarmCheckHelp.setSyncAlarm(appContext, false);
            
            // The license state is read here for the policy block and read again further down for
            // the admin check.
            boolean isProductExpired = LicenseStatus.isExpired(appContext);
            Log.d(LOG_TAG, "Start the foreground keepalive service.");
            final Intent i = new Intent(getApplicationContext(),
                    KeepAliveService.class);
            // From Android O, a service started while the app may be in the background must use
            // startForegroundService, and that service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(i);
            } else {
                this.startService(i);
            }
            // Policy enforcement, proxying, network communication and app installs happen only
            // while the license is valid.
            if (!isProductExpired) {
                boolean policyFlag = PolicySharedPreference
                        .isFeatureLockEnabled(appContext);
                FeatureLocker flocker = GlobalConfig
                        .getFeatureLocker();
                // The phone is locked only when both the feature-lock policy and a FeatureLocker
                // exist. This path only ever sets the lock, never clears it.
                if (flocker != null && policyFlag) {
                    boolean lockPhoneFlag = PolicySharedPreference
                            .isPhoneLocked(appContext);
                    if (lockPhoneFlag) {
                        flocker.setPhoneLocked(lockPhoneFlag);
                    }
                }

                boolean wipeFlag = PolicySharedPreference
                        .isWipeRequested(appContext);
                if (wipeFlag) {
                    Util.wipe();
                }

                StatusManager.update(appContext);

                boolean inMdmMode = RegisterSharedPreferencesHandler
                        .isMdmMode(appContext);
                // The proxy is enabled exactly when the device is registered in MDM mode.
                if (!inMdmMode) {
                    ProxyInformation.setEnabled(false);
                } else {
                    ProxyInformation.setEnabled(true);
                }

				Intent intent = new Intent();
				intent.setClass(appContext, NetworkCommunicationService.class);
				NetworkCommunicationService.start(appContext, intent);

				// Resumes install work that was pending, then starts the push service.
				AppInstaller.InstallTask.resume(appContext);
                AppPushService.start(appContext);
            } else {
                Log.i(LOG_TAG, "product is expired");
            }
            // These services start whether or not the license has expired.
            startBackgroundServices(this.getApplicationContext());
            // MonitorService is started only below Android N.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                MonitorService.start(this.getApplicationContext());
            }

            boolean isExpired = LicenseStatus.isExpired(appContext);
            if (isExpired == false) {
                FeatureLocker flocker = FeatureLockerFactory
                        .getFeatureLocker(appContext);
                try {
                    // With no FeatureLocker, an active admin, or device-owner status, the
                    // broadcast is sent. It is scoped by a category equal to the package name and
                    // delivered only to receivers holding the permission. Otherwise the user is
                    // asked to activate device admin.
                    if (flocker == null
                            || flocker.isAdminActive()
                            || Utils.isDeviceOwner(appContext)) {
                        // Inform MDM about Admin Status on "onCreate()"
                        Intent intent = new Intent(
                                "com.tmmssuite.broadcast.admin.activated");
                        intent.addCategory(appContext.getPackageName());
                        appContext.sendBroadcast(intent,
                                "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
                    } else {
                        flocker.requestAdminActivation();
                    }
                } catch (FeatureLockerException e) {
					e.printStackTrace();
				}
            }			
        }
    }

    /**
     * Does nothing outside MDM mode. The server URL comes from the policy preferences first and
     * falls back to the registration preferences when that returns null. The download runs on its
     * own thread.
     */
    public void downloadMitmCertIfNeeded(Context context) {
        boolean inMDMMode = RegisterSharedPreferencesHandler
                .isMdmMode(context);
        if (inMDMMode) {
            Log.d(LOG_TAG, "need to download mitm cert.");
            String serverUrl = PolicySharedPreference
                    .getServerUrl(context, true);
            if(serverUrl == null) {
                serverUrl = RegisterSharedPreferencesHandler.getServerUrl(context);
            }
            DownloadMitmCertThread thread = new DownloadMitmCertThread(context,
                    serverUrl);
            thread.start();
        }
    }    

    /**
     * Runs only in MDM mode when no certificate is installed. It uses the same URL fallback as
     * downloadMitmCertIfNeeded.
     */
    public void checkCertVerifyLevel(Context context) {
        boolean inMDMMode = RegisterSharedPreferencesHandler
                .isMdmMode(context);
        if(inMDMMode)
        {
            boolean certInstalled = SSLUtil
                    .isCertInstalled(context);
            if (!certInstalled) {
                Log.d(LOG_TAG, "need to check cert verify level.");
                String serverUrl = PolicySharedPreference
                        .getServerUrl(context, true);
                if(serverUrl == null) {
                    serverUrl = RegisterSharedPreferencesHandler.getServerUrl(context);
                }
                // A null URL, or one containing ccs.service.example, skips the check entirely.
                // Passing this as listener routes the result to onCertVerifyResult.
                if (serverUrl != null && !serverUrl.contains("ccs.service.example")) {
                    GetCertVerifyLevelThread thread = new GetCertVerifyLevelThread(
                            context, serverUrl, this, true);
                    thread.start();
                }
            }
        }
    }    
    
    /**
     * Static, so other code can start the same three services without an Application instance.
     */
    public static void startBackgroundServices(Context context)
    {
        MonitorBlockAppService.start(context);
        MonitorSystemSettingService.start(context);
        context.startService(new Intent(context, PolicyEnforceService.class));
    }

    @Override
    public void onCertVerifyResult(int result, String svrUrl) {
        // A root-certificate install thread starts only when both the verify result and the
        // configured install mode equal 1; any other combination only logs.
        if(1 == result && 1 == SSLUtil.getCertInstallMode(GlobalConfig.getContext()))
        {
            Log.d(LOG_TAG, "need to install and verify cert.");
            InstallRootCertThread thread = new InstallRootCertThread(GlobalConfig.getContext(), svrUrl, null, true);
            thread.start();
        }
        else
        {
            Log.d(LOG_TAG, "do not need to install cert.");
        }
    }
}
