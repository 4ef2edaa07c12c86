/*
 * Drives MonitorSystemSettingService through the settings-blocking flow, with the policy active
 * and settings blocking on. While usage access is denied, the service asks for it through
 * ForResultActivity. Once access is allowed and usage stats show the settings package in use, it
 * starts SysSettingBlockActivity. The block screen's OK button then sends the user to the home
 * screen and finishes the activity.
 */
package com.pelsavio.tmmssuite.systemsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;
import com.pelsavio.tmmssuite.mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsBlockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains Robolectric's queue of started activities looking for the given class, skipping other
     * activities and sleeping 100 ms whenever the queue is empty. It fails after 60 rounds, about
     * six seconds at most, since the service starts activities off the test thread.
     */
    private Intent nextStarted(Class<?> activity) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(activity.getName())) {
                return started;
            } else if (started == null) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError(activity.getSimpleName() + " not started");
    }

    /**
     * Sets the GET_USAGE_STATS app op for this app's uid and package, which is how AppOpsManager
     * represents usage access.
     */
    private void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void settingsInFrontAreBlockedOnceUsageAccessIsGiven() throws InterruptedException {
        Robolectric.buildActivity(ForResultActivity.class).setup().destroy();
        PolicySharedPreference.setFlag(app, PolicySharedPreference.KEY_POLICY_ACTIVE, true);
        PolicySharedPreference.setFlag(app, PolicySharedPreference.KEY_BLOCK_SYSTEM_SETTINGS, true);
        // Usage access starts out denied, so the service has to request it first.
        usageAccess(AppOpsManager.MODE_IGNORED);
        ServiceController<MonitorSystemSettingService> service =
                Robolectric.buildService(MonitorSystemSettingService.class).create().startCommand(0, 1);
        Intent request = nextStarted(ForResultActivity.class);
        // The request must carry code 108 and wrap, under EXTAR_INTENT, an intent that opens the
        // usage access settings.
        assertEquals(108, request.getIntExtra("EXTRA_REQ", 0));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, ((Intent) request.getParcelableExtra("EXTAR_INTENT")).getAction());

        // Installs a package named com.android.settings and gives it a daily usage stats entry
        // covering all time, so the service sees settings as the app in use.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        shadowOf(app.getPackageManager()).installPackage(settings);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(settings.packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                        .setLastTimeUsed(1000).build());
        // Access is granted only after the request, which shows that the service keeps checking
        // and then starts the block screen.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        nextStarted(SysSettingBlockActivity.class);
        // Stops the service's monitoring before the block screen is tested on its own.
        service.destroy();

        // The block activity is built directly, not from the service's launch intent.
        SysSettingBlockActivity block = Robolectric.buildActivity(SysSettingBlockActivity.class).setup().get();
        block.findViewById(R.id.sys_setting_block_ok).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(block.isFinishing());
    }
}
