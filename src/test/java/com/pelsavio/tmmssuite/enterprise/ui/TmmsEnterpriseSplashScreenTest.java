/*
 * Drives the splash activity through its start-up branches under Robolectric. These cover the
 * runtime permission request, the services it starts, the screen it opens next (agreement,
 * enrolment or registering), and the dialogs that block start-up. Each test launches a fresh
 * activity through launch(), which may grant the four permissions first. nextScreen() then
 * advances the main looper in steps until the splash starts an activity. setUp marks the device as
 * secured by a screen lock, so only the test that clears that flag sees the lock dialog; two tests
 * run a local MdmServer so the splash's network checks have a real endpoint.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.SimpleProvisioning;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.RegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.Uninstall;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.service.AntiMalwareService;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.util.SSLUtil;

import mdmserver.MdmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TmmsEnterpriseSplashScreenTest {
    /**
     * The four runtime permissions the splash needs; the first test expects exactly this many in
     * its request and a toast naming the matching groups Phone, Storage, Contacts and Location.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION };

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Emptied so getNextStartedService returns only the services this test's launch starts, in
        // the order they were started.
        shadowOf(app).clearStartedServices();
        // Without a secure keyguard the splash shows the credential error dialog instead of moving
        // on; anotherAgentOrNoScreenLockBlocks clears this flag to reach that case.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /**
     * Runs the activity through create, start and resume; permissions are granted beforehand only
     * when asked, because the splash checks them while it is set up.
     */
    private TmmsEnterpriseSplashScreen launch(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        return Robolectric.buildActivity(TmmsEnterpriseSplashScreen.class).setup().get();
    }

    /** The screen the splash opens: after the 2 s delay, or once a server answer arrived. */
    private static Intent nextScreen(TmmsEnterpriseSplashScreen splash) throws InterruptedException {
        // Up to 100 rounds of 100 ms looper time, so it gives up after 10 s; the 50 ms real sleep
        // lets work on other threads, such as a reply from the local server, finish between
        // rounds, and null means nothing was started.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * The intent must name a component; an implicit or null intent throws here.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void missingPermissionsAreRequestedWithAToast() {
        // No permissions are granted, so the splash asks for them instead of moving on.
        TmmsEnterpriseSplashScreen splash = launch(false);
        assertEquals(4, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        assertEquals("Please grant access to Phone, Storage, Contacts, Location", ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission request as a started activity carrying the system
        // request action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // Three seconds passes the splash delay, yet no further screen opens while the permissions
        // are missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionClosesTheApp() {
        TmmsEnterpriseSplashScreen splash = launch(false);
        // A result holding one denied permission is enough to finish the activity.
        splash.onRequestPermissionsResult(123, new String[] { Manifest.permission.GET_ACCOUNTS },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedStartsServicesThenAgreementThenEnrolment() throws Exception {
        TmmsEnterpriseSplashScreen splash = launch(true);
        // Start-up sends three services in this order; the first carries AntiSpamCommand -1,
        // distinct from the 0 that getIntExtra returns when the extra is absent.
        Intent antiSpam = shadowOf(app).getNextStartedService();
        assertEquals(TmmsSuiteService.class.getName(), screen(antiSpam));
        assertEquals(-1, antiSpam.getIntExtra("AntiSpamCommand", 0));
        assertEquals(AntiMalwareService.class.getName(), screen(shadowOf(app).getNextStartedService()));
        assertEquals("com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise",
                screen(shadowOf(app).getNextStartedService()));

        // At 1.9 s the delay has not run out, so nothing has opened yet; nextScreen then crosses
        // the 2 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Without a stored acceptance the first screen is the agreement, and the splash finishes
        // behind it.
        assertEquals(AgreementActivity.class.getName(), screen(nextScreen(splash)));
        assertTrue(splash.isFinishing());

        // Once the agreement is recorded as accepted, a new splash skips it and opens enrolment.
        Utils.setAgreementAccepted(app, true);
        assertEquals(EnrolmentActivity.class.getName(), screen(nextScreen(launch(true))));
    }

    @Test
    public void presetServerIsCheckedThenRegistering() throws Exception {
        MdmServer server = new MdmServer().start();
        // The provisioning file in external storage holds key=value lines for the server address,
        // port and enroll key, which the splash reads at start-up.
        try (FileWriter preset = new FileWriter(Environment.getExternalStorageDirectory() + "/"
                + SimpleProvisioning.FILE_NAME)) {
            preset.write("server_ip=127.0.0.1\nserver_port=" + server.port() + "\nenroll_key=K3Y\n");
        }
        try {
            Intent next = nextScreen(launch(true));
            // With a preset present the splash goes straight to registering, carrying a
            // RegisterForm built from the file: host:port as the server URL and the key unchanged.
            assertEquals(RegisteringActivity.class.getName(), screen(next));
            RegisterForm form = (RegisterForm) next.getSerializableExtra("registerForm");
            assertEquals("127.0.0.1:" + server.port(), form.getServerUrl());
            assertEquals("K3Y", form.getEnrollKey());
            // The check against the server leaves its certificate installed.
            assertTrue(SSLUtil.isCertInstalled(app));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void managedConfigurationEnrollOpensRegisteringAnyOtherCommandTheAgreement() throws Exception {
        // App restrictions read through RestrictionsManager; cmd_type chooses the branch and the
        // other keys fill the RegisterForm.
        Bundle config = new Bundle();
        config.putString("cmd_type", "Enroll");
        config.putString("server_ip", "ccs.pelsavio.com");
        config.putString("server_port", "443");
        config.putString("enroll_key", "K3Y");
        ShadowRestrictionsManager restrictions = shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE));
        restrictions.setApplicationRestrictions(config);
        Intent next = nextScreen(launch(true));
        assertEquals(RegisteringActivity.class.getName(), screen(next));
        assertEquals("K3Y", ((RegisterForm) next.getSerializableExtra("registerForm")).getEnrollKey());
        // The same bundle with a command other than Enroll does not lead to registering, so the
        // splash falls back to the agreement.
        config.putString("cmd_type", "Unenroll");
        restrictions.setApplicationRestrictions(config);
        assertEquals(AgreementActivity.class.getName(), screen(nextScreen(launch(true))));
    }

    @Test
    public void anotherAgentOrNoScreenLockBlocks() {
        // An unsecured device shows the credential error dialog.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        TmmsEnterpriseSplashScreen splash = launch(true);
        assertEquals(app.getString(R.string.credential_error), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        // A device admin receiver from another package, resolvable for the admin-enabled action
        // and guarded by the bind-admin permission, makes the splash see a second management
        // agent.
        ResolveInfo agent = new ResolveInfo();
        agent.activityInfo = new ActivityInfo();
        agent.activityInfo.packageName = "com.example.mdm";
        agent.activityInfo.name = "com.example.mdm.AdminReceiver";
        agent.activityInfo.permission = Manifest.permission.BIND_DEVICE_ADMIN;
        agent.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), agent);
        splash = launch(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.apkcheck_error), shadowOf(dialog).getTitle());
        // Confirming the agent dialog closes the app; the looper is idled so the click's posted
        // work runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unsupportedUserGetsOnlyUninstall() {
        // The uid is 10 * 100000 + 10123 = 1010123; Android gives each user a range of 100000
        // uids, so this process runs as user 10 rather than the owner.
        ShadowProcess.setUid(10 * 100000 + 10123);
        TmmsEnterpriseSplashScreen splash = launch(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.user_mode_warning_title), shadowOf(dialog).getTitle());
        // The warning comes before start-up, so no service has been started.
        assertNull(shadowOf(app).getNextStartedService());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Its positive button opens the uninstall screen.
        assertEquals(Uninstall.class.getName(), screen(shadowOf(splash).getNextStartedActivity()));
    }
}
