package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SSLUtil;

import org.apache.http.client.methods.HttpGet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

/**
 * Downloads the server's root certificate and installs it as the app's trust anchor for the
 * server (SSLUtil.getRootCertFile). The listener, if any, gets 0 when installed, 1 when the
 * server could not be reached, 2 when the answer is no valid certificate or cannot be stored.
 */
public class InstallRootCertThread extends Thread {
    private static final String LOG_TAG = LogTagUtil.getTag(InstallRootCertThread.class);

    public interface InstallListener {
        void onInstallResult(int resultCode);
    }

    private final Context context;
    private final String serverUrl;
    private final InstallListener listener;

    public InstallRootCertThread(Context context, String serverUrl, InstallListener listener) {
        this(context, serverUrl, listener, false);
    }

    /** background: started by the app itself rather than by the user, so it runs at low priority. */
    public InstallRootCertThread(Context context, String serverUrl, InstallListener listener, boolean background) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.listener = listener;
        if (background) {
            setPriority(Thread.MIN_PRIORITY);
        }
    }

    @Override
    public void run() {
        int result = install();
        Log.d(LOG_TAG, "root certificate install result " + result);
        if (listener != null) {
            listener.onInstallResult(result);
        }
    }

    private int install() {
        byte[] data;
        try {
            String uri = ComposeUri.serverUri(serverUrl, "root_cert.pem");
            if (uri == null) {
                return 1;
            }
            data = new TMMSHttpClient(context).readBytes(new HttpGet(uri));
        } catch (Exception e) {
            Log.w(LOG_TAG, "root certificate not downloaded: " + e);
            return 1;
        }
        try {
            X509Certificate cert = SSLUtil.readCertificate(new ByteArrayInputStream(data));
            cert.checkValidity();
            File file = SSLUtil.getRootCertFile(context);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(cert.getEncoded());
            } finally {
                out.close();
            }
            return 0;
        } catch (Exception e) {
            Log.w(LOG_TAG, "root certificate not installed: " + e);
            return 2;
        }
    }
}
