package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SSLUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

import java.io.ByteArrayInputStream;
import java.util.Properties;

/**
 * Asks the server for its certificate verify level and install mode (kept in SSLUtil). At level 1
 * the server's certificate must be issued for the host the app reaches it by; the outcome is kept
 * in SSLUtil.isHostnameVerifyFailed. The listener gets the level (-1 when the server could not be
 * asked) and the server URL, on this thread.
 */
public class GetCertVerifyLevelThread extends Thread {
    private static final String LOG_TAG = LogTagUtil.getTag(GetCertVerifyLevelThread.class);

    public interface CertVerifyListener {
        void onCertVerifyResult(int certVerifyLevel, String serverUrl);
    }

    private final Context context;
    private final String serverUrl;
    private final CertVerifyListener listener;

    public GetCertVerifyLevelThread(Context context, String serverUrl, CertVerifyListener listener) {
        this(context, serverUrl, listener, false);
    }

    /** background: started by the app itself rather than by the user, so it runs at low priority. */
    public GetCertVerifyLevelThread(Context context, String serverUrl, CertVerifyListener listener, boolean background) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.listener = listener;
        if (background) {
            setPriority(Thread.MIN_PRIORITY);
        }
    }

    @Override
    public void run() {
        int level = -1;
        boolean hostnameFailed = false;
        String uri = ComposeUri.serverUri(serverUrl, "cert_verify_level");
        try {
            if (uri == null) {
                throw new IllegalArgumentException("no server: " + serverUrl);
            }
            TMMSHttpClient client = new TMMSHttpClient(context);
            Properties answer = client.readProperties(new HttpGet(uri));
            level = Integer.parseInt(answer.getProperty("level", "-1").trim());
            SSLUtil.setCertInstallMode(context, Integer.parseInt(answer.getProperty("install_mode", "0").trim()));
            if (level == 1) {
                byte[] cert = client.readBytes(new HttpGet(ComposeUri.serverUri(serverUrl, "root_cert.pem")));
                try {
                    new StrictHostnameVerifier().verify(Uri.parse(uri).getHost(),
                            SSLUtil.readCertificate(new ByteArrayInputStream(cert)));
                } catch (javax.net.ssl.SSLException e) {
                    Log.w(LOG_TAG, "hostname verify failed: " + e.getMessage());
                    hostnameFailed = true;
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "cert verify level not known: " + e);
            level = -1;
        }
        SSLUtil.setHostnameVerifyFailed(context, hostnameFailed);
        if (listener != null) {
            listener.onCertVerifyResult(level, serverUrl);
        }
    }
}
