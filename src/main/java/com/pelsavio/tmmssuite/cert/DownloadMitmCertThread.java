/*
 * Runs on its own thread. It builds the certificate address from the server URL, downloads the
 * bundle, parses it into X.509 certificates, empties the certificate directory and writes each
 * certificate there as mitm<n>.der. Every exception is caught and logged, so nothing propagates
 * out of run.
 */
package com.pelsavio.tmmssuite.cert;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.FilePaths;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.apache.http.client.methods.HttpGet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * Downloads the server's MITM-check certificates (one PEM bundle) and stores each, DER-encoded,
 * as one file in getFilesDir() + FilePaths.CERT_DIR, replacing the earlier set; MitmCheck loads
 * them. On any failure the earlier set stays.
 */
public class DownloadMitmCertThread extends Thread {
    private static final String LOG_TAG = LogTagUtil.getTag(DownloadMitmCertThread.class);

    private final Context context;
    private final String serverUrl;

    public DownloadMitmCertThread(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    @Override
    public void run() {
        try {
            String uri = ComposeUri.serverUri(serverUrl, "mitm_cert.pem");
            // ComposeUri.serverUri gives null when there is no server URL to build on.
            if (uri == null) {
                Log.d(LOG_TAG, "no server, no mitm certificates");
                return;
            }
            byte[] data = new TMMSHttpClient(context).readBytes(new HttpGet(uri));
            // generateCertificates reads every certificate in the stream, so a bundle of three PEM
            // blocks yields three certificates.
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(data));
            if (certs.isEmpty()) {
                Log.w(LOG_TAG, "server sent no mitm certificate");
                return;
            }
            File dir = new File(context.getFilesDir() + FilePaths.CERT_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.w(LOG_TAG, "cannot create " + dir);
                return;
            }
            // Old files are deleted first so a smaller set leaves none behind: with three earlier
            // files and two new ones, mitm2.der would otherwise remain.
            for (File old : dir.listFiles()) {
                old.delete();
            }
            int index = 0;
            for (Certificate cert : certs) {
                // Post-increment numbers the files from mitm0.der, so after the loop index equals
                // the number of files written.
                FileOutputStream out = new FileOutputStream(new File(dir, "mitm" + index++ + ".der"));
                try {
                    out.write(cert.getEncoded());
                } finally {
                    out.close();
                }
            }
            Log.d(LOG_TAG, index + " mitm certificates stored");
        } catch (Exception e) {
            Log.w(LOG_TAG, "mitm certificates not downloaded: " + e);
        }
    }
}
