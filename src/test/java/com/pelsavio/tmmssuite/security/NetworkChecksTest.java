/*
 * Tests MitmCheck, RogueAcessCheck and the protection status SecurityUtil stores, all under
 * Robolectric shadows. The MITM test runs a real local HTTPS server whose certificate is made
 * trusted through the javax.net.ssl.trustStore system property, then reads what the check wrote to
 * SecurityUtil.PREFS_NAME. The rogue access point tests fake a connected Wi-Fi network with
 * connectWifi and run the check on a background thread. The test thread then drives the check by
 * setting scan results and broadcasting SCAN_RESULTS_AVAILABLE_ACTION while idling the main
 * looper. tearDown stops the server and clears the trust store property so that later tests get
 * the default trust.
 */
package com.pelsavio.tmmssuite.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** J13: the MITM and rogue access point checks and the stored network protection status. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChecksTest {
    /**
     * The connection and every fake scan result share this one BSSID, so scan entries appear to
     * come from the connected access point.
     */
    private static final String BSSID = "02:00:00:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer server;
    /**
     * Kept so the test can compare the stored serial and expiry with the certificate loaded from
     * the keystore.
     */
    private X509Certificate cert;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        System.clearProperty("javax.net.ssl.trustStore");
    }

    /** A local TLS server whose certificate the system trusts (an installed interception CA). */
    private String startTlsServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The same keystore resource later serves as the trust store, and that is what makes the
        // server's certificate trusted when the check connects.
        ks.load(getClass().getResourceAsStream("/certs/mitm.p12"), "changeit".toCharArray());
        cert = (X509Certificate) ks.getCertificate("mitm");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The null trust managers and the null random source select the defaults; only the
        // server's own key material matters here.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path answers 200 with no body (-1 length), which is enough for a request to
        // complete.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        server.start();
        System.setProperty("javax.net.ssl.trustStore", getClass().getResource("/certs/mitm.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void systemTrustedCertificateOutsideTheAppStoreIsReportedWithItsDetails() throws Exception {
        String url = startTlsServer();
        SecurityInfo info = new SecurityInfo();
        // The check records its verdict in info.result and its certificate details in the
        // preferences read below.
        new MitmCheck(info, app).checkHttpsConnection(url);

        assertEquals(SecurityInfo.SELF_CERT_UNTRUSTED, info.result);
        SharedPreferences prefs = app.getSharedPreferences(SecurityUtil.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(SecurityInfo.CERT_SYSTEM_TRUSTED, prefs.getInt("malicious_cert", 0));
        assertEquals("Intercept CA", prefs.getString(SecurityInfo.KEY_CERT_ISSUER, null));
        assertEquals("Intercept CA", prefs.getString(SecurityInfo.KEY_CERT_SUBJECT, null));
        // The issuer-serial value is the issuer name, an underscore and the decimal serial number.
        // The expiry is stored in epoch seconds, so the certificate's notAfter milliseconds are
        // divided by 1000.
        assertEquals("Intercept CA_" + cert.getSerialNumber(), prefs.getString(SecurityInfo.KEY_CERT_ISSUER_SERIAL, null));
        assertEquals(cert.getNotAfter().getTime() / 1000, prefs.getLong(SecurityInfo.KEY_CERT_EXPIRY, 0));
        assertNotNull(shadowOf(notifications()).getNotification(SecurityInfo.MITM_NOTIFICATION_ID));
    }

    @Test
    public void noWifiIsNoWifi() {
        SecurityInfo info = new SecurityInfo();
        // Without connectWifi the shadows report no Wi-Fi connection, so the result is NO_WIFI.
        new RogueAcessCheck(info, app).runCheck();
        assertEquals(SecurityInfo.NO_WIFI, info.result);
    }

    @Test
    public void decoySeenFromTheConnectedAccessPointIsRogue() throws Exception {
        WifiManager wifi = connectWifi();
        final SecurityInfo info = new SecurityInfo();
        // runCheck waits for scan results, so it runs on its own thread while this thread finds
        // the decoy network and supplies the results.
        Thread check = new Thread(() -> new RogueAcessCheck(info, app).runCheck());
        check.start();
        String decoy = null;
        // Polls the configured networks for the network the check adds, a quoted SSID starting
        // with KD-, and strips the quotes to get the bare SSID a scan result carries. If the
        // thread ends first, the decoy stays null.
        while (decoy == null && check.isAlive()) {
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                if (c.SSID.startsWith("\"KD-")) decoy = c.SSID.replace("\"", "");
            }
            Thread.sleep(5);
        }
        // A scan entry carrying the decoy SSID with the connected BSSID is what leads to
        // ROGUE_ACCESS_DETECTED. The Office entry is the connected network itself.
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Office", "[WPA2-PSK-CCMP][ESS]"), scanResult(decoy, "[ESS]")));
        finish(check);

        assertEquals(SecurityInfo.ROGUE_ACCESS_DETECTED, info.result);
        assertNotNull(shadowOf(notifications()).getNotification(SecurityInfo.ROGUE_ACCESS_NOTIFICATION_ID));
        assertEquals("the decoy is removed", 0, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void realTimeScanIsReleasedWhenNoScanResultsComeWithin70s() {
        connectWifi();
        SecurityInfo info = new SecurityInfo();
        // real_time_scan with a latch marks a caller that waits on scanDoneLatch. No scan results
        // are ever supplied, so the latch has to be counted down when the wait ends without
        // results.
        info.scanType = "real_time_scan";
        info.scanDoneLatch = new CountDownLatch(1);
        new RogueAcessCheck(info, app).runCheck();
        assertEquals(0, info.scanDoneLatch.getCount());
    }

    @Test
    public void refreshCountsAnOpenWifiAsANetworkIssue() throws Exception {
        WifiManager wifi = connectWifi();
        // The Office entry shows only [ESS], with no WPA or WEP flags, so the connected network is
        // open.
        shadowOf(wifi).setScanResults(Collections.singletonList(scanResult("Office", "[ESS]")));
        // The refresh finishes later, so the loop idles the main looper and sleeps, for up to
        // about five seconds (500 × 10 ms), until the rogue-access result key is written.
        SecurityUtil.refreshSecurityStatus(app);
        SharedPreferences prefs = app.getSharedPreferences(SecurityUtil.PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < 500 && !prefs.contains(SecurityUtil.KEY_ROGUE_ACCESS_RESULT); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(SecurityInfo.INSECURE_WIFI, prefs.getInt(SecurityUtil.KEY_ROGUE_ACCESS_RESULT, 0));
        // The open Wi-Fi is the only issue in this setup, so the count is 1.
        assertEquals(1, SecurityUtil.getNetworkProtectionIssueCount(app));
    }

    /**
     * Sets both the active network info and the TYPE_WIFI entry to a connected Wi-Fi network, and
     * sets the connection info to the Office SSID with the shared BSSID.
     */
    private WifiManager connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("Office");
        shadowOf(connection).setBSSID(BSSID);
        shadowOf(wifi).setConnectionInfo(connection);
        return wifi;
    }

    /**
     * The signal of -50 dBm and the frequency of 2412 MHz are fixed; only the SSID and
     * capabilities vary between tests.
     */
    private static ScanResult scanResult(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, BSSID, capabilities, -50, 2412);
    }

    /**
     * Runs up to 500 rounds of 10 ms. Each round rebroadcasts the scan-results action and runs
     * queued main-looper work so the check's receiver sees the current results. The loop stops
     * early once the check thread has ended.
     */
    private void finish(Thread check) throws InterruptedException {
        for (int i = 0; i < 500 && check.isAlive(); i++) {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
