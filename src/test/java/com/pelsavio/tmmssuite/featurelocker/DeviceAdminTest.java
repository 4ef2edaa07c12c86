/*
 * Tests the device admin receiver and the feature locker. system() plays the system's broadcast to
 * the receiver and returns what the app broadcast in reply, storing any disable warning in the
 * warning slot. The locker test checks that wiping works only once the admin is active.
 */
package com.pelsavio.tmmssuite.featurelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The admin component each broadcast targets and the activation prompt must name.
     */
    private final ComponentName admin = new ComponentName(app, TMMSDeviceAdminReceiver.class);
    /**
     * One-element slot that the result receiver writes the disable warning into.
     */
    private final CharSequence[] warning = new CharSequence[1];

    /** The system's broadcast to the admin receiver; returns what the app broadcast in turn. */
    private String system(String action) {
        // Cleared so only broadcasts caused by this call are collected.
        shadowOf(app).clearBroadcastIntents();
        // Sent as an ordered broadcast so the final receiver sees the result extras the admin
        // receiver set, where the disable warning lives.
        app.sendOrderedBroadcast(new Intent(action).setComponent(admin), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
            }
        }, null, 0, null, null);
        // Idling delivers the broadcast and then runs the final receiver.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sent = new StringBuilder();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The input action is skipped; each other action is appended with its category set,
            // which prints null when empty, so ADMIN_ACTIVE with no category gives
            // ADMIN_ACTIVEnull.
            sent.append(action.equals(i.getAction()) ? "" : i.getAction() + i.getCategories());
        }
        return sent.toString();
    }

    @Test
    public void adminBroadcastsAndTexts() {
        // GlobalConfig gets the application context before any broadcast is sent.
        GlobalConfig.setContext(app);
        assertEquals("com.pelsavio.tmmssuite.ADMIN_ACTIVEnull", system(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // A disable request broadcasts the uninstall lock with the app package as category and
        // supplies the enterprise warning text.
        assertEquals("com.pelsavio.tmmssuite.UNINSTALL_LOCK{com.pelsavio.tmmssuite.mdm}",
                system(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED));
        assertEquals(app.getString(R.string.deactivate_admin_warning_ent), warning[0]);
        assertEquals("com.pelsavio.tmmssuite.ADMIN_DEACTIVEnull", system(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // In security-only mode the deactivation is not reported.
        app.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", 0).edit().putString("KEY_SECURITY_ONLY_FLAG", "1").commit();
        assertEquals("", system(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));

        // An expiring password posts a notification under GlobalConfig's id.
        system(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(GlobalConfig.PASSWORD_EXPIRING_NOTIFICATION_ID));
    }

    @Test
    public void lockerAsksForAdminBeforeItCanWipe() throws FeatureLockerException {
        FeatureLocker locker = FeatureLockerFactory.getFeatureLocker(app);
        // Without an active admin, wipe returns false.
        assertFalse(locker.wipe());
        // Requesting activation starts the system add-admin screen for this receiver.
        locker.requestAdminActivation();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        assertEquals(admin, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the admin is active, wipe succeeds and calls the policy manager's wipe exactly
        // once.
        shadowOf(dpm).setActiveAdmin(admin);
        assertTrue(locker.isAdminActive() && locker.wipe());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }
}
