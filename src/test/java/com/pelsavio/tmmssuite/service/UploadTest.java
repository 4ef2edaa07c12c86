/*
 * Checks that app scan results and the app inventory reach a local MdmServer, and that nothing is
 * sent when no server URL is registered. Each test starts a fresh server and stops it afterwards.
 * Uploads arrive off the test thread, so awaitUpload polls the server's recorded uploads before
 * asserting that exactly one came in.
 */
package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.appcontrol.UploadManager;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import mdmserver.MdmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: uploads reach the MDM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MdmServer server;

    @Before
    public void startServer() throws Exception {
        server = new MdmServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls every 50 ms for up to about 10 s (200 rounds), then requires exactly one upload, so a
     * missing or duplicate send fails the test.
     */
    private MdmServer.Upload awaitUpload() throws InterruptedException {
        for (int i = 0; i < 200 && server.uploads().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.uploads().size());
        return server.uploads().get(0);
    }

    @Test
    public void appScanResultReachesServer() throws Exception {
        RegisterSharedPreferencesHandler.setServerUrl(app, server.hostPort());
        // This stored detection record is what the scan-result upload reports; its package name is
        // checked in the JSON threats array.
        DetectedVirusDateHelper.getInstance(app).addRecord(DetectedVirusDateHelper.TYPE_INSTALLED, "com.bad.app", "malware\nBad", 1);
        // The string 123 passed here is expected in the query as Time=123.
        NetworkJobManager.getInstance(app).uploadAppScanResult(false, "123");
        MdmServer.Upload upload = awaitUpload();
        assertEquals("app_scan_result", upload.kind);
        assertTrue(upload.query.contains("Time=123"));
        JSONObject threat = new JSONObject(new String(upload.body, "UTF-8")).getJSONArray("threats").getJSONObject(0);
        assertEquals("com.bad.app", threat.getString("name"));
    }

    @Test
    public void appInventoryReachesServerButNotWhileRoaming() throws Exception {
        RegisterSharedPreferencesHandler.setServerUrl(app, server.hostPort());
        // The two calls differ only in the last flag, and awaitUpload expects exactly one upload,
        // so one of the calls must send nothing.
        UploadManager.startAppInventoryUpload(app, false, true);
        UploadManager.startAppInventoryUpload(app, false, false);
        MdmServer.Upload upload = awaitUpload();
        assertEquals("app_inventory", upload.kind);
        assertTrue(new String(upload.body, "UTF-8").contains(app.getPackageName()));
    }

    @Test
    public void noServerNoUpload() {
        // setServerUrl is not called in this test, so upload returns false and the server records
        // nothing.
        assertFalse(NetworkJobManager.getInstance(app).upload("app_scan_result", "", new JSONObject()));
        assertTrue(server.uploads().isEmpty());
    }
}
