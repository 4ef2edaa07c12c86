package com.pelsavio.tmmssuite.security;

import android.content.Context;

import java.security.cert.X509Certificate;

/**
 * A network security check. runCheck does network I/O or waits for scans, so it runs off the main
 * thread; its result goes into the SecurityInfo it was given, details into SecurityUtil's prefs.
 */
public abstract class BaseSecurityCheck {
    protected SecurityInfo mSecurityInfo;
    protected Context mContext;
    protected String mPrefsName;

    public BaseSecurityCheck(SecurityInfo securityInfo, Context context) {
        mSecurityInfo = securityInfo;
        mContext = context;
        mPrefsName = SecurityUtil.PREFS_NAME;
    }

    public abstract void runCheck();

    public interface SecurityCheckCallback {
        void onCertificateResult(boolean systemVerifySuccess, boolean selfVerifySuccess, X509Certificate cert);
    }
}
