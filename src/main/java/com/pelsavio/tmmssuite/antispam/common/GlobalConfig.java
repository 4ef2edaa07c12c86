package com.pelsavio.tmmssuite.antispam.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import com.pelsavio.tmmssuite.enterprise.license.EnterpriseLicenseExpireDay;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The app's configuration, set by the Application at start and read everywhere else.
 */
public class GlobalConfig {
    public static final int PASSWORD_EXPIRING_NOTIFICATION_ID = 10020;
    private static final GlobalConfig instance = new GlobalConfig();
    private static Context context;
    private static int productType;
    private static int productEdition;
    private static int deploymentMode;
    private static int versionType;
    private static int localeOverride;
    private static String patternPath;
    private static EnterpriseLicenseExpireDay licenseExpireDay;
    private static String backupPatternPath;
    private static String engineTempPath;
    private static String wtpDatabaseName;
    private static String wtpUrlAuthority;
    private static String scanAuthority;
    private static String updateAuthority;
    private static String mainActivityName;
    private static String splashActivityName;
    private static String[] featureActivities;
    private static String appPackageName;
    private static String buildVariant;

    /** Runs once the paths are set: keeps the context and makes the pattern and engine folders. */
    public static void initialize(Context ctx) {
        if (context == null) {
            context = ctx;
        }
        for (String path : new String[] {patternPath, backupPatternPath, engineTempPath}) {
            if (path != null) {
                new File(path).mkdirs();
            }
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /** 2 is the enterprise product. */
    public static int getProductType() {
        return productType;
    }

    /** The product type under the name the pattern update reads: 2 shares results with the server. */
    public static int getMode() {
        return productType;
    }

    public static void setProductType(int type) {
        productType = type;
    }

    public static void setProductEdition(int edition) {
        productEdition = edition;
    }

    /** The licence mode is the product edition: 2 lets the registration state decide. */
    public static int getLicenseMode() {
        return productEdition;
    }

    /** 1 and 3 are the Japanese versions. */
    public static int getVersionType() {
        return versionType;
    }

    public static int getDeploymentMode() {
        return deploymentMode;
    }

    /** 1 forces Japanese help pages. */
    public static int getLocaleOverride() {
        return localeOverride;
    }

    public static String getPatternPath() {
        return patternPath;
    }

    public static void setPatternPath(String path) {
        patternPath = path;
    }

    /** The folder of the vulnerability and privacy pattern files, ending with a separator. */
    public static String getMarsPatternPath() {
        return patternPath + "/";
    }

    public static EnterpriseLicenseExpireDay getLicenseInfo() {
        return licenseExpireDay;
    }

    public static void setLicenseExpireDay(EnterpriseLicenseExpireDay expireDay) {
        licenseExpireDay = expireDay;
    }

    public static void setBackupPatternPath(String path) {
        backupPatternPath = path;
    }

    public static void setEngineTempPath(String path) {
        engineTempPath = path;
    }

    public static void setWtpDatabaseName(String name) {
        wtpDatabaseName = name;
    }

    public static void setWtpUrlAuthority(String authority) {
        wtpUrlAuthority = authority;
    }

    /** The authority of the scan log provider (ScanLogProvider). */
    public static String getScanAuthority() {
        return scanAuthority;
    }

    public static void setScanAuthority(String authority) {
        scanAuthority = authority;
    }

    public static void setUpdateAuthority(String authority) {
        updateAuthority = authority;
    }

    public static void setMainActivityName(String name) {
        mainActivityName = name;
    }

    public static void setSplashActivityName(String name) {
        splashActivityName = name;
    }

    public static void setFeatureActivities(String[] names) {
        featureActivities = names;
    }

    public static void setAppPackageName(String name) {
        appPackageName = name;
    }

    public static void setBuildVariant(String variant) {
        buildVariant = variant;
    }

    public static GlobalConfig getInstance() {
        return instance;
    }

    /** The device-admin feature locker, null before the context is set or without device policy. */
    public static FeatureLocker getFeatureLocker() {
        return context == null ? null : FeatureLockerFactory.getFeatureLocker(context);
    }

    /** The device password expires soon: a notification opens the screen to set a new one. */
    public void handlePasswordExpiring() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(PASSWORD_EXPIRING_NOTIFICATION_ID, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.password_expiring_title))
                .setContentText(context.getString(R.string.password_expiring_msg))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0)).build());
    }
}
