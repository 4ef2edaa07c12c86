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

import com.pelsavio.tmmssuite.enterprise.compliancecheck.ComplianceCheckSettings;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PolicyFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static InputStream file(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void compliancePolicyIsStored() {
        SharedPreferences sp = app.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
        assertEquals("0", CompliancePolicyLoader.getComplianceSyncFlag(app));
        ComplianceCheckSettings s = CompliancePolicyLoader.loadCompliancePolicy(file("[SyncFlag]\nComplianceCheckSequenceNumber=7\n"
                + "[Compliance_Check]\nCheck_OSVersion=1\nAndroid_Version_Lower=8.0\nAndroid_Version_Upper=15\n"
                + "Disable_RootDevice=yes\nEnable_Encryption=1\n"), app);
        assertTrue(s.checkOsVersion);
        assertFalse(s.disableRootDevice);
        assertEquals("7", CompliancePolicyLoader.getComplianceSyncFlag(app));
        assertEquals("8.0", sp.getString("ANDROID_VERSION_LOWER", null));
        assertTrue(sp.getBoolean("CHECK_OS_VERSION", false) && sp.getBoolean("ENABLE_ENCRYPTION", false));
        assertFalse(sp.getBoolean("DISABLE_ROOT_DEVICE", true));

        // Missing keys switch the checks off; the sync flag and version bounds stay.
        CompliancePolicyLoader.loadCompliancePolicy(file("[Compliance_Check]\n"), app);
        assertFalse(sp.getBoolean("CHECK_OS_VERSION", true) || sp.getBoolean("ENABLE_ENCRYPTION", true));
        assertEquals("7", CompliancePolicyLoader.getComplianceSyncFlag(app));
        assertEquals("15", sp.getString("ANDROID_VERSION_UPPER", null));

        // An unreadable file changes nothing.
        CompliancePolicyLoader.loadCompliancePolicy(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        }, app);
        assertEquals("7", CompliancePolicyLoader.getComplianceSyncFlag(app));
        assertNull(CompliancePolicyLoader.loadCompliancePolicy(null, app));
    }

    private Map<String, WifiConfiguration> apply(String policy) throws IOException {
        int count = DevConfigPolicySharePref.savePolicies(app, new PolicyFileReader(file(policy)));
        new ConfigHandler().applyPolicy(app, count > 0);
        Map<String, WifiConfiguration> networks = new HashMap<String, WifiConfiguration>();
        for (WifiConfiguration c : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            networks.put(c.SSID, c);
        }
        return networks;
    }

    @Test
    public void wifiPoliciesAreAddedAndReplaced() throws IOException {
        Map<String, WifiConfiguration> n = apply("[Wifi]\nCount=4\n[Wifi_0]\nSSID=Guest\nSecurityType=0\n"
                + "[Wifi_1]\nSSID=Lab\nSecurityType=1\nKey=0123456789\n"
                + "[Wifi_2]\nSSID=Office\nSecurityType=2\nKey=secret pass\nHidden=1\n"
                + "[Wifi_3]\nSSID=Corp\nSecurityType=3\nEap=PEAP\nPhase2=MSCHAPV2\nIdentity=ann\nPassword=pw\n");
        assertEquals(4, n.size());
        assertTrue(n.get("\"Guest\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("0123456789", n.get("\"Lab\"").wepKeys[0]);
        assertEquals("\"secret pass\"", n.get("\"Office\"").preSharedKey);
        assertTrue(n.get("\"Office\"").hiddenSSID);
        WifiEnterpriseConfig eap = n.get("\"Corp\"").enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
        assertEquals("ann", eap.getIdentity());
        assertEquals(Arrays.asList("\"Guest\"", "\"Lab\"", "\"Office\"", "\"Corp\""), new ConfigHandler().getSavedNetIds(app));

        // Connected to Lab: withdrawing the policy removes the others and keeps it.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Lab");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        n = apply("[Wifi]\nCount=0\n");
        assertEquals(Arrays.asList("\"Lab\""), Arrays.asList(n.keySet().toArray()));
    }
}
