/*
 * Feeds INI-style policy text, written inline, to the compliance loader and to the device-config
 * Wi-Fi path, then checks what they store. Compliance settings land in the CompliancePolicy
 * preferences. Wi-Fi entries are saved by DevConfigPolicySharePref, applied by ConfigHandler, and
 * read back from WifiManager keyed by quoted SSID. Each Wi-Fi step starts from the networks left
 * by the step before, so their order within the test matters.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.ConfigHandler;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.DevConfigPolicySharePref;
import com.pelsavio.tmmssuite.enterprise.util.PolicyFileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PolicyFilesTest {
    /**
     * The fields are initialized per test instance, after Robolectric has set up the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private static InputStream file(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void compliancePolicyIsStored() {
        SharedPreferences sp = app.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
        // Before any policy is loaded, the sync flag reads "0".
        assertEquals("0", CompliancePolicyLoader.getComplianceSyncFlag(app));
        // The returned policy reflects Check_OSVersion=1 in checkOsVersion, and
        // ComplianceCheckSequenceNumber=7 becomes the stored sync flag.
        assertTrue(CompliancePolicyLoader.loadCompliancePolicy(file("[SyncFlag]\nComplianceCheckSequenceNumber=7\n"
                + "[Compliance_Check]\nCheck_OSVersion=1\nAndroid_Version_Upper=15\nDisable_RootDevice=yes\n"), app).checkOsVersion);
        assertEquals("7", CompliancePolicyLoader.getComplianceSyncFlag(app));
        assertTrue(sp.getBoolean("CHECK_OS_VERSION", false));
        // Both keys are read with a default of true, so the check passes only if they were stored
        // as false: Disable_RootDevice=yes is not taken as on, and the missing Enable_Encryption
        // is stored as off.
        assertFalse(sp.getBoolean("DISABLE_ROOT_DEVICE", true) || sp.getBoolean("ENABLE_ENCRYPTION", true));

        // Missing keys switch the checks off; the sync flag and version bounds stay.
        CompliancePolicyLoader.loadCompliancePolicy(file("[Compliance_Check]\n"), app);
        assertFalse(sp.getBoolean("CHECK_OS_VERSION", true));
        assertEquals("15", sp.getString("ANDROID_VERSION_UPPER", null));

        // An unreadable file changes nothing.
        CompliancePolicyLoader.loadCompliancePolicy(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        }, app);
        // The failing stream leaves the sync flag at "7".
        assertEquals("7", CompliancePolicyLoader.getComplianceSyncFlag(app));
        // A null stream returns null.
        assertNull(CompliancePolicyLoader.loadCompliancePolicy(null, app));
    }

    private Map<String, WifiConfiguration> apply(String policy) throws IOException {
        // savePolicies returns the number of entries saved, and applyPolicy is told only whether
        // there were any.
        int count = DevConfigPolicySharePref.savePolicies(app, new PolicyFileReader(file(policy)));
        new ConfigHandler().applyPolicy(app, count > 0);
        Map<String, WifiConfiguration> networks = new HashMap<String, WifiConfiguration>();
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // WifiManager holds SSIDs inside double quotes, which is why the lookups below use
            // keys like "\"Guest\"".
            networks.put(c.SSID, c);
        }
        return networks;
    }

    @Test
    public void wifiPoliciesAreAddedAndReplaced() throws IOException {
        Map<String, WifiConfiguration> n = apply("[Wifi]\nCount=4\n[Wifi_0]\nSSID=Guest\n"
                + "[Wifi_1]\nSSID=Lab\nSecurityType=1\nKey=0123456789\n"
                + "[Wifi_2]\nSSID=Office\nSecurityType=2\nKey=secret pass\nHidden=1\n"
                + "[Wifi_3]\nSSID=Corp\nSecurityType=3\nEap=PEAP\nPhase2=MSCHAPV2\nIdentity=ann\nPassword=pw\n");
        // As the assertions show, a missing SecurityType gives an open network, 1 keeps the WEP
        // key as written, 2 quotes the passphrase, and 3 builds an enterprise config.
        assertTrue(n.get("\"Guest\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("0123456789", n.get("\"Lab\"").wepKeys[0]);
        assertEquals("\"secret pass\"", n.get("\"Office\"").preSharedKey);
        assertTrue(n.get("\"Office\"").hiddenSSID);
        WifiEnterpriseConfig eap = n.get("\"Corp\"").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        // The saved list holds the quoted SSIDs in policy order.
        assertEquals("[\"Guest\", \"Lab\", \"Office\", \"Corp\"]", new ConfigHandler().getSavedNetIds(app).toString());

        // Reapplied with Lab while connected to Guest: Guest stays on the saved list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Guest");
        shadowOf(wifi).setConnectionInfo(info);
        apply("[Wifi]\nCount=2\n[Wifi_0]\nSSID=Guest\n[Wifi_1]\nSSID=Lab\n");
        // Office and Corp, which are absent from the new policy, are no longer on the saved list.
        assertEquals("[\"Guest\", \"Lab\"]", new ConfigHandler().getSavedNetIds(app).toString());

        // Connected to Lab: withdrawing the policy removes the others and keeps it.
        shadowOf(info).setSSID("Lab");
        shadowOf(wifi).setConnectionInfo(info);
        // With Count=0, savePolicies returns 0, so applyPolicy gets false; the other networks are
        // removed and only the connected Lab remains.
        assertEquals("[\"Lab\"]", apply("[Wifi]\nCount=0\n").keySet().toString());
    }
}
