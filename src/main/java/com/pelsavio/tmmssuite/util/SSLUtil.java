package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * What the server's certificate settings and checks left behind: the certificate install mode
 * the server asks for, whether its certificate failed the hostname check, and the installed
 * root certificate.
 */
public class SSLUtil {
    private static final String SHARED_NAME = "SSL_SHARED";
    private static final String KEY_CERT_INSTALL_MODE = "cert_install_mode";
    private static final String KEY_HOSTNAME_VERIFY_FAILED = "hostname_verify_failed";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the certificate install mode the server asks for. */
    public static void setCertInstallMode(Context context, int installMode) {
        prefs(context).edit().putInt(KEY_CERT_INSTALL_MODE, installMode).commit();
    }

    /** 1 when the server's root certificate is to be installed and verified against. */
    public static int getCertInstallMode(Context context) {
        return prefs(context).getInt(KEY_CERT_INSTALL_MODE, 0);
    }

    public static void setHostnameVerifyFailed(Context context, boolean failed) {
        prefs(context).edit().putBoolean(KEY_HOSTNAME_VERIFY_FAILED, failed).commit();
    }

    /** True when the server's certificate was not issued for the host the app reached it by. */
    public static boolean isHostnameVerifyFailed(Context context) {
        return prefs(context).getBoolean(KEY_HOSTNAME_VERIFY_FAILED, false);
    }

    public static File getRootCertFile(Context context) {
        return new File(context.getFilesDir() + FilePaths.ROOT_CERT_FILE);
    }

    public static boolean isCertInstalled(Context context) {
        return getRootCertFile(context).isFile();
    }

    /** Parses one X.509 certificate; the stream is closed. */
    public static X509Certificate readCertificate(InputStream in) throws Exception {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    /** The installed root certificate, or null. */
    public static X509Certificate getRootCert(Context context) {
        try {
            return isCertInstalled(context) ? readCertificate(new FileInputStream(getRootCertFile(context))) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
