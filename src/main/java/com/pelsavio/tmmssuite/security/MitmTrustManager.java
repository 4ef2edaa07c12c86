/*
 * Accepts a server chain when either the platform's default trust store or a caller-supplied
 * keystore trusts it. It reports both verdicts and the chain's last certificate to a callback
 * before deciding. Both delegates are built once in the constructor with the platform's default
 * TrustManagerFactory algorithm.
 */
package com.pelsavio.tmmssuite.security;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MitmTrustManager implements X509TrustManager {

    private String LOG_TAG = "MitmTrustManager";
    private X509TrustManager system_trust_manager = null;
    private X509TrustManager self_trust_manager = null;

    private BaseSecurityCheck.SecurityCheckCallback callback;

    public MitmTrustManager(BaseSecurityCheck.SecurityCheckCallback callBack, KeyStore store) {
        system_trust_manager = createTrustManager(null);
        self_trust_manager = createTrustManager(store);
        this.callback = callBack;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Both flags start true and each check runs on its own, so one store's failure never skips
        // the other.
        boolean system_verify_success = true;
        boolean self_verify_success = true;

        try {
            system_trust_manager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            Log.d(LOG_TAG, " system cert verify fail");
            e.printStackTrace();
            system_verify_success = false;
        }

        try {
            self_trust_manager.checkServerTrusted(chain, authType);
        } catch (CertificateException e1) {
            Log.d(LOG_TAG, "self cert verify fail");
            self_verify_success = false;
        }

        Log.d(LOG_TAG, "serial number is:" + chain[chain.length - 1].getSerialNumber());
        for (int i = 0; i < chain.length; i++) {
            Log.d(LOG_TAG, "cert " + i + " is:" + chain[i].toString());
        }

        // The callback runs synchronously inside the handshake, before the rejection below, so a
        // rejected chain is still reported.
        callback.onCertificateResult(system_verify_success, self_verify_success, chain[chain.length - 1]);

        // The result has been reported; do not let an untrusted chain complete the handshake
        if (!system_verify_success && !self_verify_success) {
            throw new CertificateException("server certificate is not trusted");
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * A null store makes the factory use the platform's default trust store, which is how the
     * system delegate is built; any setup failure returns null.
     */
    private X509TrustManager createTrustManager(KeyStore store) {
        // 初始化TrustManagerFactory，这里我们选择了默认算法 

        TrustManagerFactory trustManagerFactory;
        TrustManager[] trustManagers;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(store);
            trustManagers = trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Only the first manager the factory returns is used, cast to X509TrustManager.
        return (X509TrustManager) trustManagers[0];
    }

}
