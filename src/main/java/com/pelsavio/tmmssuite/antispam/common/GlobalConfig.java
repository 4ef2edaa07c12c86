package com.pelsavio.tmmssuite.antispam.common;

import android.content.Context;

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
}
