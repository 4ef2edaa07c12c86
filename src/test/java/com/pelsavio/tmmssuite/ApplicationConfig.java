package com.pelsavio.tmmssuite;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.license.EnterpriseLicenseExpireDay;

/**
 * What the Application's constructor sets, for tests while the manifest names no Application.
 */
public class ApplicationConfig {
    public static void apply() {
        GlobalConfig.setProductType(2);
        GlobalConfig.setProductEdition(2);
        GlobalConfig.setLicenseExpireDay(new EnterpriseLicenseExpireDay());
    }
}
