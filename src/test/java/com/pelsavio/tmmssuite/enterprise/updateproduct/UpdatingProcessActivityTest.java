/*
 * Tests the product update flow against a local MdmServer. The update notification leads to the
 * downloading activity, which saves the APK and hands it to the installer; otherwise the activity
 * opens a result screen with a numeric type. setUp points the registered server URL at the server,
 * reports ample free space on the data directory and makes AsyncTask run its work inline, so a
 * single idle of the main looper completes a download. tearDown stops the server after each test.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.SharedFileControl;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class UpdatingProcessActivityTest {
    private Application app;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test, stopped in tearDown.
        server = new MdmServer().start();
        RegisterSharedPreferencesHandler.setServerUrl(app, server.hostPort());
        // 9000 blocks for total, free and available space; one test lowers them to 1000 to reach
        // the low-storage result.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 9000, 9000, 9000);
        // Runs each AsyncTask body on the calling thread so the download finishes before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The update notification opens the download; the saved APK goes to the installer by a content Uri. */
    @Test
    public void notificationDownloadsTheApkAndOpensTheInstaller() {
        UpdateNotifier.showUpdateNotification(app, "product/TmmsSuite.apk", "1.0.1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifier posts under id 10003.
        Notification n = shadowOf(nm).getNotification(10003);
        assertEquals(app.getString(R.string.update_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Starts the activity with the intent saved in the notification's PendingIntent, the one
        // that tapping the notification sends.
        Robolectric.buildActivity(UpdatingProcessActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        File apk = new File(UpdatingProcessActivity.getApkPath(app));
        // The saved file must match the stub server's file size, and the version passed to the
        // notifier is stored as the last version.
        assertEquals(new File("stubs/server/files/product/TmmsSuite.apk").length(), apk.length());
        assertEquals("1.0.1", SharedFileControl.getLastVersion());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is offered through the app's FileProvider under its root path with read
        // permission granted, not as a file URI.
        assertEquals("content://com.pelsavio.tmmssuite.util.GenericFileProvider/root" + apk.getAbsolutePath(),
                installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void noNetworkShowsResult100() {
        // No active network gives result type 100, whose screen shows the network problem message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(100, resultAfterDownloading("product/TmmsSuite.apk"));
        Robolectric.buildActivity(UpdateProductResult.class, new Intent().putExtra("Update_Product_Result_Type", 100)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.product_update_network_problem), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failedDownloadShowsResult300AndLowStorage200() {
        // A path the server lacks gives 300 and leaves no APK behind.
        assertEquals(300, resultAfterDownloading("product/missing.apk"));
        assertTrue(!new File(UpdatingProcessActivity.getApkPath(app)).exists());
        // With 1000 blocks instead of 9000, the same download reports 200.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        assertEquals(200, resultAfterDownloading("product/TmmsSuite.apk"));
    }

    /**
     * Starts the download for url, idles so the inline task and its follow-up run, and returns the
     * type sent to the result screen; 0 would mean the extra was missing.
     */
    private int resultAfterDownloading(String url) {
        Intent intent = new Intent(app, UpdatingProcessActivity.class).putExtra("Patch_Download_Url", url);
        Robolectric.buildActivity(UpdatingProcessActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateProductResult.class.getName(), result.getComponent().getClassName());
        return result.getIntExtra("Update_Product_Result_Type", 0);
    }
}
