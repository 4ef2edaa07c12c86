package com.pelsavio.tmmssuite.enterprise.license;

import android.content.Context;

/**
 * The enterprise licence's expiry day, "yyyy.MM.dd", or "" while there is no valid licence.
 */
public class EnterpriseLicenseExpireDay {
    public String getExpireDate(Context context) {
        return new EnterpriseLicense(context).getAvExpireDay();
    }
}
