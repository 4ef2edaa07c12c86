/*
 * Covers the licence decisions LicenseStatus makes from shared preferences: activation-code
 * status, licence expiry, the fifteen-character device id and its cached value. It also covers the
 * expiry date that GlobalConfig parses from the enterprise licence string. Each test writes only
 * the preference keys it needs, so any key it leaves unset exercises the default path. Robolectric
 * gives each test fresh preferences.
 */
package com.pelsavio.tmmssuite.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.antispam.common.GlobalConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LicenseStatusTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void unregisteredDeviceIsExpired() {
        // With no AC_Status stored the activation code does not count as inactive, yet the device
        // is still expired, so expiry does not rest on the activation-code check alone.
        assertFalse(LicenseStatus.isAcInactive(app));
        assertTrue(LicenseStatus.isExpired(app));
    }

    @Test
    public void inactiveActivationCodeIsExpired() {
        // Storing AC_Status as false is enough to make isAcInactive true. commit() writes
        // synchronously, so the value is in place before the assertion.
        app.getSharedPreferences("POLICY_SHARED", 0).edit().putBoolean("AC_Status", false).commit();
        assertTrue(LicenseStatus.isAcInactive(app));
        assertTrue(LicenseStatus.isExpired(app));
    }

    @Test
    public void licenseWithoutReadableExpiryIsExpired() {
        // With no EXPIREDATE stored the licence counts as expired. The loop then shows that stored
        // values which give no readable date are treated the same way.
        assertTrue(LicenseStatus.isLicenseExpired(app));
        for (String stored : new String[]{"MTIzNDU2Nzg5MA==", "not base64 %%"}) {
            app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("EXPIREDATE", stored).commit();
            assertTrue(stored, LicenseStatus.isLicenseExpired(app));
        }
    }

    @Test
    public void deviceIdIsFifteenCharacters() {
        // The result is always fifteen characters or null. Empty input gives null, and 12345 is
        // left-padded with zeros. Input that is already fifteen characters passes unchanged, and
        // the sixteen-character input is cut to fifteen with some characters changed to 0.
        assertNull(LicenseStatus.checkDeviceId(""));
        assertEquals("000000000012345", LicenseStatus.checkDeviceId("12345"));
        assertEquals("ab0c00123456789", LicenseStatus.checkDeviceId("abzcxy1234567890"));
        assertEquals("abcxyz123456789", LicenseStatus.checkDeviceId("abcxyz123456789"));
    }

    @Test
    public void deviceImeiFallsBackToAndroidIdAndIsKept() {
        // READ_PHONE_STATE is granted so that the telephony path is taken. With a null telephony
        // id the method falls back to ANDROID_ID, and the sixteen characters given here come back
        // as the first fifteen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(tm).setDeviceId(null);
        assertEquals("9774d56d682e549", LicenseStatus.getDeviceImei(app));

        // once saved, the id no longer follows telephony
        shadowOf(tm).setDeviceId("12345");
        assertEquals("9774d56d682e549", LicenseStatus.getDeviceImei(app));
        // Clearing LICENSE_SHARED removes the saved id, so the next call reads telephony again and
        // pads 12345 to fifteen characters.
        app.getSharedPreferences("LICENSE_SHARED", 0).edit().clear().commit();
        assertEquals("000000000012345", LicenseStatus.getDeviceImei(app));
    }

    @Test
    public void enterpriseLicenseParsing() {
        // Epoch second 1000000000, the value in the licence strings, is multiplied by 1000 to get
        // milliseconds and formatted in the JVM default time zone, which is how the parsed date is
        // expected to appear.
        String expected = new SimpleDateFormat("yyyy.MM.dd").format(new Date(1000000000L * 1000));
        // Each row is a licence string and the expected date. Ten fields with 5.0 as the second
        // field give the date; six fields, or 4.0 in the second field, give an empty string.
        String[][] cases = {
                {"1, 5.0, 1, 10, x, 1000000000, 0, x, 1000000000, 0", expected},
                {"1, 5.0, 1, 10, x, 1000000000", ""},
                {"1, 4.0, 1, 10, x, 1000000000, 0, x, 1000000000, 0", ""},
        };
        for (String[] c : cases) {
            app.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", 0).edit().putString("KEY_LICENSE_INFO", c[0]).commit();
            assertEquals(c[0], c[1], GlobalConfig.getLicenseInfo().getExpireDate(app));
        }
    }
}
