/*
 * Robolectric tests of small helpers. ZipAssetFinder finds only entries under "assets/" with the
 * exact, case-sensitive name. TelephonyHelper needs the phone-state permission, a non-empty device
 * id and a phone type other than none. UpgradeNotifier's notification opens the main entry and can
 * be cancelled. DeviceInfoHelper reports the ringer mode, the ADB state and the CPU model.
 */
package com.pelsavio.tmmssuite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;


import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.security.SecurityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void zipAssetIsFoundOnlyUnderAssetsWithItsExactName() throws Exception {
        File zip = new File(context.getCacheDir(), "app.apk");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("assets/pattern/mars.xml"));
        out.closeEntry();
        out.putNextEntry(new ZipEntry("res/raw/other.xml"));
        // close() also ends the open "res/raw/other.xml" entry.
        out.close();

        ZipAssetFinder finder = new ZipAssetFinder();
        assertTrue(finder.containsAsset(zip.getPath(), "pattern/mars.xml"));
        assertFalse(finder.containsAsset(zip.getPath(), "pattern/MARS.xml"));
        // The entry exists as "res/raw/other.xml", but the lookup only searches under "assets/",
        // so the name is not found.
        assertFalse(finder.containsAsset(zip.getPath(), "raw/other.xml"));
        // A missing archive and a null path both give false instead of an exception.
        assertFalse(finder.containsAsset(new File(context.getCacheDir(), "missing.apk").getPath(), "pattern/mars.xml"));
        assertFalse(finder.containsAsset(null, "pattern/mars.xml"));
    }

    @Test
    public void deviceIdentityNeedsPermissionAnIdAndAPhone() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // False despite an id and a GSM phone, because the permission has not been granted yet.
        assertFalse(TelephonyHelper.hasDeviceIdentity(context));

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(TelephonyHelper.hasDeviceIdentity(context));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TelephonyHelper.hasDeviceIdentity(context));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The phone type is back to GSM, so only the empty id makes this check false.
        telephony.setDeviceId("");
        assertFalse(TelephonyHelper.hasDeviceIdentity(context));
    }

    @Test
    public void upgradeNotificationOpensTheMainEntryUntilCancelled() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        UpgradeNotifier.showUpgradeNotification(context, 0);
        Notification n = shadowOf(nm).getNotification(50000);
        // The flags must equal FLAG_AUTO_CANCEL exactly, so no other flag may be set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
        assertEquals(UpgradeNotifier.mainEntryClassName,
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        UpgradeNotifier.cancelUpgradeNotification(context);
        // Nothing else was posted in this test, so a size of 0 means the cancel removed the
        // notification.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void deviceSettingsReadAsNamesAndStates() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("Vibrate", DeviceInfoHelper.getRingerModeName(context));

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // ADB_ENABLED 1 reads as ON and 0 as OFF.
        assertEquals(SecurityInfo.ON, DeviceInfoHelper.getAdbStatus(context));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertEquals(SecurityInfo.OFF, DeviceInfoHelper.getAdbStatus(context));
        // The CPU model, not the processor index that newer kernels put first ("processor\t: 0").
        assertFalse(DeviceInfoHelper.getCpuModel(), DeviceInfoHelper.getCpuModel().matches("\\d+"));
    }
}
