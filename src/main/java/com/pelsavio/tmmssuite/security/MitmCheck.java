/*
 * Probes the active network for interception in two stages: an HTTPS GET whose handshake is
 * checked against both the platform trust store and certificates loaded from the app's certificate
 * directory, then a plain HTTP page scanned for links that should be HTTPS. The second stage runs
 * only from onCertificateResult, which MitmTrustManager calls during the handshake inside
 * getResponseCode, so it runs on the same thread before the HTTPS request returns. Both stages OR
 * flags into the shared mSecurityInfo.result. Certificate details go to shared preferences, and a
 * notification may be shown once the strip check ends.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.pelsavio.tmmssuite.setting.ScanSetting;
import com.pelsavio.tmmssuite.util.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.xmlpull.v1.XmlPullParser;

public class MitmCheck extends BaseSecurityCheck implements BaseSecurityCheck.SecurityCheckCallback {

    public String LOG_TAG = "MitmCheck";

    public MitmCheck(SecurityInfo securityInfo, Context context) {
        super(securityInfo, context);
    }

    @Override
    public void runCheck() {
        // Only this fixed endpoint is probed; if the handshake never reaches server certificate
        // checking, the SSL strip stage does not run either.
        checkHttpsConnection("https://api.example");
    }

    public void checkHttpsConnection(String url) {
        ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conManager.getActiveNetworkInfo();
        // With no active, connected and available network the check returns before recording
        // anything, leaving result untouched.
        if (network == null || !network.isConnected() || !network.isAvailable()) return;
        SecurityUtil.recordCheckNetwork(mContext, "mitm_wifi", "mitm_cellular");
        try {
            URL httpsURL = new URL(url);
            // A non-HTTPS URL falls through without any request, and with no handshake there is no
            // certificate callback.
            if (httpsURL.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection con = (HttpsURLConnection) httpsURL.openConnection();

                // Delegates to the platform's default verifier, so hostname checking is unchanged;
                // the wrapper only logs the outcome.
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        boolean retval = defaultHostnameVerifier.verify(hostname, session);
                        Log.d(LOG_TAG, "hostname verify result is " + retval);
                        return retval;
                    }
                };

                con.setHostnameVerifier(hv);

                SSLContext context = SSLContext.getInstance("TLS");

                // Passing this check as the callback ties the trust manager's verdict back to
                // onCertificateResult.
                MitmTrustManager mitmTrustManager = new MitmTrustManager(this, loadCertificateStore(mContext));

                context.init(null, new TrustManager[]{mitmTrustManager}, new SecureRandom());
                con.setSSLSocketFactory(context.getSocketFactory());
                con.setRequestMethod("GET");
                // Only the connect phase is bounded, at 5 s.
                con.setConnectTimeout(5000);

                // Reading the response code opens the connection and runs the TLS handshake, which
                // is where MitmTrustManager reports the chain; if both trust checks fail it throws
                // and the exception lands in the catch below.
                int response = con.getResponseCode();

                Log.d(LOG_TAG, "response is " + response);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCertificateResult(boolean systemVerifySuccess, boolean selfVerifySuccess, X509Certificate cert) {
        if (selfVerifySuccess) {
            mSecurityInfo.result |= SecurityInfo.SELF_CERT_TRUSTED;
            handleMaliciousCert(SecurityInfo.CERT_OTHER, cert);
        } else {
            mSecurityInfo.result |= SecurityInfo.SELF_CERT_UNTRUSTED;
            if (systemVerifySuccess) {
                handleMaliciousCert(SecurityInfo.CERT_SYSTEM_TRUSTED, cert);
            } else {
                handleMaliciousCert(SecurityInfo.CERT_OTHER, cert);
            }
        }
        // Runs for every reported chain whatever the verdict, so the strip check rides on the
        // handshake.
        checkSslStrip();
    }


    /**
     * Fetches a plain HTTP page and flags SSL stripping when any tracked link in it no longer has
     * an https scheme.
     */
    private void checkSslStrip() {
        Log.d(LOG_TAG, "start ssl strip check");
        try {

            URL url = new URL("http://api.example/check.html");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);

            int response = con.getResponseCode();
            // Any status other than 200 skips parsing, so no strip flag is set, but the
            // notification step below still runs.
            if (response == HttpURLConnection.HTTP_OK) {
                List<String> non_https_list = new ArrayList<String>();

                InputStream in = con.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                int eventType = parser.getEventType();

                // Walks the page as XML; only <a> start tags carrying the expected class value are
                // examined, and every other event is passed over.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (name.equals("a")) {
                                String classValue = parser.getAttributeValue(null, "class");

                                if (classValue.equals("Pelsavio")) {
                                    String urlString = parser.getAttributeValue(null, "href");

                                    // The href is trimmed before parsing so leading spaces do not
                                    // hide the scheme; the untrimmed string is what gets listed.
                                    Uri uri = Uri.parse(urlString.trim());
                                    String scheme = uri.getScheme();
                                    if (!scheme.equalsIgnoreCase("https")) {
                                        non_https_list.add(urlString);
                                    }

                                }

                            }


                            break;
                        case XmlPullParser.END_TAG:
                            break;

                    }

                    eventType = parser.next();
                }
                if (in != null) in.close();

                // A single non-HTTPS link is enough to set SSL_STRIP_DETECTED.
                if (non_https_list.size() > 0) {
                    mSecurityInfo.result |= SecurityInfo.SSL_STRIP_DETECTED;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fires after both stages when result is above zero and the user setting allows MITM
        // notifications.
        if (mSecurityInfo.result > 0) {
            ScanSetting setting = new ScanSetting(mContext);
            if (setting.isMitmNotificationEnabled()) {
                SecurityUtil.showNotification(mContext, SecurityInfo.MITM_NOTIFICATION_ID);
            }
        }

        Log.d(LOG_TAG, "end ssl strip check");
    }

    /**
     * Persists which kind of certificate was seen. For a platform-trusted chain it also stores the
     * issuer and subject common names, an issuer_serial pair and the expiry. Nothing is written
     * when the malicious certificate scan setting is off.
     */
    private void handleMaliciousCert(int certType, X509Certificate cert) {

        Log.d(LOG_TAG, "start malicious certificate handle");
        ScanSetting scanSetting = new ScanSetting(mContext);
        if (!scanSetting.isMaliciousCertScanEnabled()) {
            Log.d(LOG_TAG, "malicious certificate scan is disabled");
            return;
        }

        SharedPreferences.Editor edit = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE).edit();
        if (certType == SecurityInfo.CERT_SYSTEM_TRUSTED) {
            String issuerCN = extractCommonName(cert.getIssuerDN().getName());
            String certCN = extractCommonName(cert.getSubjectDN().getName());

            String certSerial = "";
            long endTime = 0;
            try {
                Date endDate = cert.getNotAfter();
                // Expiry is kept in seconds, e.g. 90,000 ms becomes 90.
                endTime = endDate.getTime() / 1000;
                certSerial = cert.getSerialNumber().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If reading the expiry or serial threw before the serial was set, it stays empty, so
            // issuer "Root CA" yields "Root CA_" rather than "Root CA_4660".
            String certSerialPair = issuerCN + "_" + certSerial;
            edit.putString(SecurityInfo.KEY_CERT_ISSUER, issuerCN);
            edit.putString(SecurityInfo.KEY_CERT_SUBJECT, certCN);
            edit.putString(SecurityInfo.KEY_CERT_ISSUER_SERIAL, certSerialPair);
            edit.putLong(SecurityInfo.KEY_CERT_EXPIRY, endTime);
        }
        // Written for every certificate type; commit writes synchronously before the method
        // returns.
        edit.putInt("malicious_cert", certType);
        edit.commit();

        Log.d(LOG_TAG, "end malicious certificate handle");
    }


    /**
     * Returns the value of the first CN attribute in a distinguished name, or an empty string when
     * none exists. Commas that isEscapedComma judges escaped are not treated as separators, so
     * "CN=foo\, bar, O=Org" yields "foo\, bar"; the value keeps its escapes and everything after
     * the first '='.
     */
    private String extractCommonName(String dName) {
        // First try to find the first unescaped comma
        String CN = "";
        String currentDN = "";
        int startIndex = 0;
        int lastCommaEnd = 0;
        int endIndex = dName.indexOf(',');
        String lastDN = "";
        while (endIndex >= 0) {
            // A comma at index 0 is never a separator; only lastCommaEnd moves past it.
            if (endIndex > 0 &&
                    !isEscapedComma(endIndex, lastCommaEnd, dName)) {
                currentDN = dName.substring(startIndex, endIndex);
                String[] values = currentDN.split("=");
                if (values.length >= 2 &&
                        values[0].trim().equals("CN")) {
                    CN = currentDN.substring(currentDN.indexOf("=") + 1);
                    break;
                }
                startIndex = endIndex + 1;
            }
            // lastCommaEnd advances past every comma, escaped or not, so the next search and the
            // escape check start after it, while startIndex moves only past real separators.
            lastCommaEnd = endIndex + 1;
            endIndex = dName.indexOf(',', lastCommaEnd);
        }
        // The final component has no trailing comma, so it is checked here: for "O=Org, CN=Host"
        // the loop only sees "O=Org", and this step trims " CN" to "CN" and returns "Host".
        if (CN.equals("")) {
            lastDN = dName.substring(startIndex);
            String[] values = lastDN.split("=");
            if (values.length >= 2 &&
                    values[0].trim().equals("CN")) {
                CN = lastDN.substring(lastDN.indexOf("=") + 1);
            }
        }
        return CN;
    }


    /**
     * Decides whether the comma at pos is escaped; startIndex bounds how far back backslashes are
     * counted.
     */
    private static boolean isEscapedComma(int pos, int startIndex, String str) {
        if (pos == 1 && str.charAt(pos - 1) == '\\') {
            // String starts with a backslash, so the character is escaped
            return true;
        }
        // A single preceding '\' escapes the character, but after "\\" it is
        // not escaped. So just count the number of '\' characters
        if (pos > 1 && str.charAt(pos - 1) == '\\' && str.charAt(pos - 2) != '\\') {
            return true;
        } else if (pos > 1 && str.charAt(pos - 1) == '\\' && str.charAt(pos - 2) == '\\') {
            // Counts every backslash from pos-1 back to startIndex; an odd count means the comma
            // is escaped, e.g. three gives true and two gives false.
            int count = 0;
            for (int i = (pos - 1); i >= startIndex; i--) {
                if (str.charAt(i) == '\\') {
                    count++;
                }
            }
            if ((count % 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an in-memory keystore from every file in the app's certificate directory, each parsed
     * as X.509 under alias ca0, ca1 and so on in listing order.
     */
    private KeyStore loadCertificateStore(Context context) {
        CertificateFactory certFactory = null;
        KeyStore caStore = null;
        try {

            File dir = new File(context.getFilesDir() + FilePaths.CERT_DIR);

            caStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store, which is required before entries can be
            // added.
            caStore.load(null, null);

            int index = 0;
            if (dir.exists()) {

                for (File cert_file : dir.listFiles()) {
                    InputStream caInput = new FileInputStream(cert_file);
                    certFactory = CertificateFactory.getInstance("X.509");
                    Certificate ca = certFactory.generateCertificate(caInput);
                    caStore.setCertificateEntry("ca" + index, ca);
                    if (caInput != null) caInput.close();
                    index++;
                }
            }
        } catch (Exception e) {
            // A failure stops loading; entries added before it stay in the store.
            e.printStackTrace();

        }

        // Null only when the keystore instance itself could not be created.
        return caStore;
    }


}
