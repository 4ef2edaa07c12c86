package com.pelsavio.tmmssuite.antispam.common;

import android.content.Context;

import java.io.File;

import com.pelsavio.tmmssuite.enterprise.license.EnterpriseLicenseExpireDay;

/**
 * The app's configuration, set by the Application at start and read everywhere else.
 */
public class GlobalConfig {
    private static Context context;
    private static int productType;
    private static int productEdition;
    private static int deploymentMode;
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

    public static int getDeploymentMode() {
        return deploymentMode;
    }

    /** 1 forces Japanese help pages. */
    public static int getLocaleOverride() {
        return localeOverride;
    }

    public static void setLocaleOverride(int override) {
        localeOverride = override;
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
}
