/*
 * Drives TimeTaskReceiver with each alarm action and checks the effects: notifications,
 * broadcasts, started services, downloaded files and server uploads. A local MdmServer is started
 * before each test, its address is saved as the server URL, and it is stopped afterwards. Some
 * actions go straight to onReceive, and others go as broadcasts through the receiver's manifest
 * filter. Work that finishes after the call returns is awaited by polling.
 */
package com.pelsavio.tmmssuite.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.updateproduct.UpdateProductService;
import com.pelsavio.tmmssuite.util.FilePaths;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.Notification4License;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TimeTaskReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        // Empties the started-service queue, so getNextStartedService later returns the receiver's
        // service and not an earlier one.
        shadowOf(app).clearStartedServices();
        server = new MdmServer().start();
        // Saved before any action runs, so every request that reads the server URL reaches this
        // local server.
        RegisterSharedPreferencesHandler.setServerUrl(app, server.hostPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void receive(String action) {
        // Calls the receiver directly on the test thread and skips intent-filter matching.
        new TimeTaskReceiver().onReceive(app, new Intent(action));
    }

    /** The alarms' implicit actions reach the receiver through its manifest filter. */
    private void broadcast(String action) {
        // An intent's categories must all appear in a filter for it to match, so the manifest
        // filter has to declare the package name as a category.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()));
        // Broadcasts are queued on the main looper; idling it delivers them before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(File file) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s, because the file may appear only after the broadcast
        // has returned.
        for (int i = 0; i < 200 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file.getPath(), file.exists());
    }

    @Test
    public void licenceCheckAlertsAndSyncAsksTheServer() {
        receive(AlarmCheckHelp.ACTION_LICENSE_CHECK);
        // A manual scan's notification neither replaces nor cancels the licence alert.
        ManualScanNotification.show(app, "Scanning", true);
        ManualScanNotification.cancel(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The extras are read from the intent saved in the licence notification's PendingIntent;
        // the test only checks 5 and 2 and does not read their meaning.
        Intent open = shadowOf(shadowOf(nm).getNotification(Notification4License.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(5, open.getIntExtra("Trigger", 0));
        assertEquals(2, open.getIntExtra("showtype", 0));

        receive(AlarmCheckHelp.ACTION_SYNC);
        // get(0) holds only because nothing earlier in this test sent a broadcast, including the
        // licence check and the manual-scan notification.
        Intent sync = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.pelsavio.tmmssuite.SYNC", sync.getAction());
        assertEquals(2, sync.getIntExtra("SYNC_FROM", 0));

        // Posts the updating notification first, so the cancel broadcast has something to remove.
        UpdateProductService.setNotification(app, 0);
        UpdateProductService.showNotification();
        broadcast("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING");
        assertNull(shadowOf(nm).getNotification(UpdateProductService.updatingNotificationId));
    }

    @Test
    public void productUpdateCheckStartsAppPushAndStopsAtTheLicence() {
        receive("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK");
        assertEquals(AppPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Searches every logged message, whatever its tag.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("TMMSSUITE_ENTERPRISE License expired!")));
    }

    @Test
    public void patternAndCertificatesAreFetchedFromTheServer() throws Exception {
        GlobalConfig.setPatternPath(app.getFilesDir().getParent() + "/Library/pattern");
        // Set directly, since the engine manager reads this static context.
        MarsSdkEngineManager.appContext = app;
        MarsSdkEngineManager.setUpdateSource(app, server.url() + MdmServer.BASE + "malware_pattern.txt");
        broadcast("com.pelsavio.tmmssuite.DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT");
        await(MarsSdkEngineManager.getPatternFile());

        // A connected Wi-Fi network is set before the certificate action, while the pattern action
        // above runs without it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        broadcast("com.pelsavio.tmmssuite.DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT");
        await(new File(app.getFilesDir() + FilePaths.CERT_DIR, "mitm0.der"));
    }

    @Test
    public void uploadsReachTheServer() throws Exception {
        // Stores today's weekday from getWeekDay as RandomWeek before the scheduled scan-result
        // upload runs.
        app.getSharedPreferences("share_preference", 0).edit().putInt("RandomWeek", AlarmCheckHelp.getWeekDay()).commit();
        receive("com.pelsavio.tmmssuite.DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT");
        receive("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK");
        // Waits up to 10 s for two uploads; their order is not fixed, so both kinds are joined and
        // checked with contains.
        for (int i = 0; i < 200 && server.uploads().size() < 2; i++) {
            Thread.sleep(50);
        }
        String kinds = server.uploads().get(0).kind + " " + server.uploads().get(1).kind;
        assertTrue(kinds, kinds.contains("app_scan_result") && kinds.contains("app_inventory"));
    }
}
