/*
 * Robolectric tests of UpdateProductService and the install activities. With a cached APK whose
 * signature matches the app's, the service posts an install notification, and its intent leads
 * InstallProductActivity to the package installer. Other tests map each result type to its
 * message, check that the service stops itself when no APK is cached, and check that both
 * InstallProductActivity classes refuse to install during a scan or a pattern update. Each service
 * run is created, started and destroyed through startService, so the result notification is read
 * only after the run has ended.
 */
package com.pelsavio.tmmssuite.updateproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.SharedFileControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateProductServiceTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives GlobalConfig the test Application before any service or activity uses it.
        GlobalConfig.setContext(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A cached APK of this app → install notification → InstallProductActivity → the installer. */
    @Test
    public void cachedApkIsOfferedAndOpensTheInstaller() throws Exception {
        File apk = new File(app.getFilesDir(), "product/TmmsSuite.apk");
        apk.getParentFile().mkdirs();
        // Only the four-byte zip local-header signature; the archive info the package manager
        // reports for this path is set below.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        Signature signature = new Signature("0a0b0c");
        // The installed app and the archive share one signature, so the cached APK is seen as
        // coming from the same signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.versionName = "1.0.1";
        archive.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        SharedFileControl.initialize(app);
        // Records 4, the file's length, as the downloaded size.
        SharedFileControl.setDownloadedSize((int) apk.length());

        startService();

        Notification n = shadowOf(nm).getNotification(UpdateProductService.resultNotificationId);
        assertEquals(app.getString(R.string.product_update_product_install_title), n.extras.getString(Notification.EXTRA_TITLE));
        // Building the activity from the notification's saved intent replays the tap; create() is
        // enough for it to start the installer.
        Robolectric.buildActivity(InstallProductActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The data URI is the FileProvider authority, then "root", then the APK's absolute path.
        assertEquals("content://com.pelsavio.tmmssuite.util.GenericFileProvider/root" + apk.getAbsolutePath(), installer.getData().toString());
    }

    /** Without network the service shows the network problem; each other result type has its message. */
    @Test
    public void eachResultTypeHasItsMessage() {
        // A null active network makes the device look offline for the run below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startService();
        assertEquals(app.getString(R.string.product_update_network_problem), text(UpdateProductService.resultNotificationId));
        // Pairs of result type and expected string; setNotification posts the result notification
        // for a type directly, without running the service.
        int[][] rows = {{1, R.string.product_update_use_cancel}, {3, R.string.product_update_no_update_needed},
                {4, R.string.product_update_file_damaged}, {5, R.string.product_update_limited_space}, {9, R.string.product_update_failed}};
        for (int[] row : rows) {
            UpdateProductService.setNotification(app, row[0]);
            assertEquals(app.getString(row[1]), text(UpdateProductService.resultNotificationId));
        }
    }

    /** With network and no cached APK the service reports the check's result and stops. */
    @Test
    public void withoutACachedApkTheServiceReportsAndStops() {
        // Flags 0 and start id 1; the service has stopped itself before destroy is called.
        ServiceController<UpdateProductService> service = Robolectric.buildService(UpdateProductService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(app.getString(R.string.product_update_no_update_needed), text(UpdateProductService.resultNotificationId));
    }

    /** A manual scan or a pattern update running refuses the install with its conflict dialog. */
    @Test
    public void installIsRefusedWhileAScanOrAnUpdateRuns() {
        // A manual scan marked "Running" must give conflict type 5.
        app.getSharedPreferences("SCAN_AU_SHARED", 0).edit().putString("KEY_MANUAL_SCAN_STATUS", "Running").commit();
        Robolectric.buildActivity(InstallProductActivity.class).create();
        assertEquals(5, conflictType());
        // The scan is set to "Quit" and the pattern update to "Running", which must give conflict
        // type 6.
        app.getSharedPreferences("SCAN_AU_SHARED", 0).edit().putString("KEY_MANUAL_SCAN_STATUS", "Quit")
                .putString("KEY_AU_STATUS", "Running").commit();
        // This is the InstallProductActivity in the update package, not the one imported from
        // updateproduct, so both activities are covered.
        Robolectric.buildActivity(com.pelsavio.tmmssuite.update.InstallProductActivity.class).create();
        assertEquals(6, conflictType());
    }

    /** The system destroys a stopped service, which ends its update. */
    private static void startService() {
        Robolectric.buildService(UpdateProductService.class).create().startCommand(0, 1).destroy();
    }

    /**
     * Takes the next started activity, requires it to be ConflictDialog, and returns its conflict
     * type, or 0 if the extra is missing.
     */
    private int conflictType() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog", intent.getComponent().getClassName());
        return intent.getIntExtra("Au_Scan_Conflict_Type", 0);
    }

    private String text(int id) {
        // Throws a NullPointerException instead of failing an assertion if no notification with
        // that id was posted.
        return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }
}
