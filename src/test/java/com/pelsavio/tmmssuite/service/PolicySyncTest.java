/*
 * Runs NetworkCommunicationService.syncPolicy against a local MdmServer and checks where the
 * fetched policy lands: preferences, Wi-Fi networks, the Knox password state, the services started
 * and the result broadcast. setUp points the registered server URL at the local server. It also
 * drains the services started during application start, so later getNextStartedService calls see
 * only what the sync started. A failed sync is checked through the sync icon of
 * PrivacyScanActivity, and the SYNC broadcast path is checked to do nothing while the product is
 * unregistered.
 */
package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.CompliancePolicyLoader;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyApplier;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.service.PolicyEnforceService;
import com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicySyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        // Gives GlobalConfig the application context before any code under test uses it.
        GlobalConfig.setContext(app);
        server = new MdmServer().start();
        RegisterSharedPreferencesHandler.setServerUrl(app, server.hostPort());
        // Each call removes one entry from Robolectric's queue of started services, so the loop
        // body can stay empty.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the Application started is not the sync's doing
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncedPolicyIsStoredAndApplied() {
        assertTrue(NetworkCommunicationService.syncPolicy(app));

        // The expected values here mirror the policy that MdmServer serves.
        assertEquals("3", CompliancePolicyLoader.getComplianceSyncFlag(app));
        assertTrue(PolicySharedPreference.isPolicyEnabled(app) && PolicySharedPreference.isPolicyActive(app));
        assertTrue(PolicySharedPreference.isDeveloperOptionsBlocked(app) && !PolicySharedPreference.isWipeRequested(app));
        assertEquals("5550100,5550199", app.getSharedPreferences("POLICY_SHARED", 0).getString("ANTISPAM_BLOCK_LIST", ""));
        assertFalse("0".equals(PolicySharedPreference.getLastSyncTime(app)));
        // Two configured networks show that the policy's Wi-Fi settings were written to
        // WifiManager.
        assertEquals(2, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().size());
        // An insufficient active password in the saved container shows that the password policy
        // reached Knox.
        assertFalse(EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(KnoxManager.getContainerId(app))
                .getPasswordPolicy().isActivePasswordSufficient());
        // The order of started services is checked: first PolicyEnforceService with command 3,
        // then MonitorSystemSettingService.
        Intent enforce = shadowOf(app).getNextStartedService();
        assertEquals(PolicyEnforceService.class.getName(), enforce.getComponent().getClassName());
        assertEquals(3, enforce.getIntExtra("command", 0));
        assertEquals(MonitorSystemSettingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The sync result is expected to be the last broadcast sent.
        Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(PolicyApplier.ACTION_SYNC_RESULT, result.getAction());
        assertTrue(result.getBooleanExtra("syncPolicyResult", false));
    }

    @Test
    public void failedSyncShowsTheSyncErrorIcon() {
        // The activity is set up before the sync so that it is already showing when the failure is
        // reported.
        PrivacyScanActivity screen = Robolectric.setupActivity(PrivacyScanActivity.class);
        // With the server stopped, the sync cannot reach it and returns false.
        server.stop();
        assertFalse(NetworkCommunicationService.syncPolicy(app));
        // The icon change is run on the main looper, so it is idled before the drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon_sync_error,
                shadowOf(((ImageView) screen.findViewById(R.id.syncIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void syncBroadcastIsBehindTheLicence() {
        // The enterprise service is started first so that its handling of the SYNC broadcast is in
        // place. The broadcast is then sent with the receiver permission.
        Robolectric.buildService(TmmsSuiteServiceEnterprise.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC").putExtra("SYNC_FROM", 1),
                "com.pelsavio.tmmssuite.mdm.permission.RECEIVER");
        shadowOf(Looper.getMainLooper()).idle();
        // The unregistered product counts as expired: no sync service starts, no policy is fetched.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("0", PolicySharedPreference.getLastSyncTime(app));
    }
}
