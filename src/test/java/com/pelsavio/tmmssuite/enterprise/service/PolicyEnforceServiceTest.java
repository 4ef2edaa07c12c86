package com.pelsavio.tmmssuite.enterprise.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PolicyEnforceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void developerOptions(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, on);
    }

    @Test
    public void checkerLocksDeveloperOptionsUntilStopped() throws InterruptedException {
        GlobalConfig.setContext(app);
        developerOptions(1);
        PolicySharedPreference.setFlag(app, PolicySharedPreference.KEY_POLICY_ACTIVE, true);
        // Started without a command: one round, and options the policy does not block stay.
        ServiceController<PolicyEnforceService> service = Robolectric.buildService(PolicyEnforceService.class).create().startCommand(0, 1);
        assertTrue(DeviceInfoHelper.isDevelopmentSettingsEnabled(app));

        PolicySharedPreference.setFlag(app, PolicySharedPreference.KEY_BLOCK_DEVELOPER_OPTIONS, true);
        service.withIntent(new Intent().putExtra("command", 3)).startCommand(0, 2);
        for (int i = 0; i < 40 && DeviceInfoHelper.isDevelopmentSettingsEnabled(app); i++) {
            Thread.sleep(50);
        }
        assertFalse(DeviceInfoHelper.isDevelopmentSettingsEnabled(app));
        developerOptions(1);
        Thread.sleep(5500);
        assertFalse("the checker runs every 5 s", DeviceInfoHelper.isDevelopmentSettingsEnabled(app));

        service.withIntent(new Intent().putExtra("command", 4)).startCommand(0, 3);
        developerOptions(1);
        Thread.sleep(5500);
        assertTrue(DeviceInfoHelper.isDevelopmentSettingsEnabled(app));
        service.destroy();
    }
}
