package com.pelsavio.tmmssuite.security;

import java.util.concurrent.CountDownLatch;

/**
 * Values of the security checks. ERROR is neither ON nor OFF, so a failed read is told apart.
 * One instance holds the result of one check run: issue bits OR-ed into result, or one of the
 * whole-value codes NO_WIFI and CHECK_FAILED, which are no issue.
 */
public class SecurityInfo {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int ERROR = -1;

    /** The chain is trusted by the app's own store: the clean outcome, so it adds no bit. */
    public static final int SELF_CERT_TRUSTED = 0;
    public static final int SELF_CERT_UNTRUSTED = 1;
    public static final int SSL_STRIP_DETECTED = 2;
    public static final int ROGUE_ACCESS_DETECTED = 4;
    public static final int INSECURE_WIFI = 8;
    public static final int NO_WIFI = 16;
    public static final int CHECK_FAILED = 32;

    /** Stored under "malicious_cert". */
    public static final int CERT_OTHER = 1;
    public static final int CERT_SYSTEM_TRUSTED = 2;

    public static final int MITM_NOTIFICATION_ID = 10006;
    public static final int ROGUE_ACCESS_NOTIFICATION_ID = 10007;

    public static final String KEY_CERT_ISSUER = "cert_issuer";
    public static final String KEY_CERT_SUBJECT = "cert_subject";
    public static final String KEY_CERT_ISSUER_SERIAL = "cert_issuer_serial";
    public static final String KEY_CERT_EXPIRY = "cert_expiry";

    public int result = 0;
    /** "real_time_scan" makes a check release scanDoneLatch when it ends. */
    public String scanType = "manual_scan";
    public CountDownLatch scanDoneLatch;
}
