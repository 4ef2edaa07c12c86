/*
 * Copies the Wi-Fi sections of a policy file into flat preference keys named WIFI_<index>_<field>
 * and reads them back as WifiConfigPolicy objects; the stored count bounds both directions. The
 * Key and Password fields are stored but never loaded into the objects; getSecret returns them one
 * at a time by index.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.enterprise.util.PolicyFileReader;

import java.util.ArrayList;

/**
 * The Wi-Fi networks of the device configuration policy, in the "DevConfigPolicy" preferences
 * that ConfigHandler also keeps its list of added SSIDs in. The policy file gives the count in
 * [Wifi] Count and each network in a section [Wifi_0], [Wifi_1], ...
 */
public class DevConfigPolicySharePref {
    static final String SHARED_NAME = "DevConfigPolicy";
    static final String KEY_COUNT = "WIFI_POLICY_COUNT";
    static final String KEY_SECURITY_KEY = "Key";
    static final String KEY_PASSWORD = "Password";
    private static final String[] TEXT_KEYS = { "SSID", "Identity", "Eap", "Phase2", "CaCert",
            "ClientCert", "PrivateKey", "AnonymousIdentity", KEY_SECURITY_KEY, KEY_PASSWORD };

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Index 2 and "SSID" give "WIFI_2_SSID".
     */
    private static String name(int index, String key) {
        return "WIFI_" + index + "_" + key;
    }

    public static int getWifiPolicyCount(Context context) {
        return prefs(context).getInt(KEY_COUNT, 0);
    }

    /** The stored networks, or null when the policy has none. */
    public static ArrayList<WifiConfigPolicy> getWifiPolicies(Context context, int count) {
        // A count of zero or below, including the 0 read when none is stored, gives null rather
        // than an empty list.
        if (count <= 0) {
            return null;
        }
        SharedPreferences sp = prefs(context);
        ArrayList<WifiConfigPolicy> list = new ArrayList<WifiConfigPolicy>();
        for (int i = 0; i < count; i++) {
            WifiConfigPolicy p = new WifiConfigPolicy(i);
            p.ssid = sp.getString(name(i, "SSID"), null);
            p.securityType = sp.getInt(name(i, "SecurityType"), 0);
            p.hiddenSsid = sp.getBoolean(name(i, "Hidden"), false);
            p.identity = sp.getString(name(i, "Identity"), null);
            p.eap = sp.getString(name(i, "Eap"), null);
            p.phase2 = sp.getString(name(i, "Phase2"), null);
            p.caCert = sp.getString(name(i, "CaCert"), null);
            p.clientCert = sp.getString(name(i, "ClientCert"), null);
            p.privateKey = sp.getString(name(i, "PrivateKey"), null);
            p.anonymousIdentity = sp.getString(name(i, "AnonymousIdentity"), null);
            // Compared ignoring case, so "peap" and "PEAP" both set eapPeap; any other EAP value
            // leaves all three flags false.
            p.eapPeap = "PEAP".equalsIgnoreCase(p.eap);
            p.eapTls = "TLS".equalsIgnoreCase(p.eap);
            p.eapTtls = "TTLS".equalsIgnoreCase(p.eap);
            list.add(p);
        }
        return list;
    }

    static String getSecret(Context context, int index, String key) {
        return prefs(context).getString(name(index, key), null);
    }

    /**
     * Stores the policy file's Wi-Fi networks in place of the earlier ones and returns their
     * count. The list of SSIDs ConfigHandler added stays, so its next run can remove them.
     */
    public static int savePolicies(Context context, PolicyFileReader reader) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The old count bounds the removals, so networks beyond the new count are dropped too:
        // with 3 old and 1 new, indices 1 and 2 are removed and 0 is rewritten.
        int old = getWifiPolicyCount(context);
        for (int i = 0; i < old; i++) {
            for (String key : TEXT_KEYS) {
                editor.remove(name(i, key));
            }
            editor.remove(name(i, "SecurityType")).remove(name(i, "Hidden"));
        }
        // A missing or non-numeric Count gives 0, which clears every stored network; a negative
        // Count stores no networks and saves that negative count.
        int count = toInt(reader.getValue("Wifi", "Count"));
        for (int i = 0; i < count; i++) {
            String section = "Wifi_" + i;
            for (String key : TEXT_KEYS) {
                String value = reader.getValue(section, key);
                // SSIDs are kept in quotes: Office becomes "Office", and an already quoted value
                // is left alone.
                if ("SSID".equals(key) && value != null && !value.startsWith("\"")) {
                    value = "\"" + value + "\"";
                }
                // Absent fields are not written, so after the removals above they read back as
                // null.
                if (value != null) {
                    editor.putString(name(i, key), value);
                }
            }
            // A missing or malformed SecurityType is stored as 0.
            editor.putInt(name(i, "SecurityType"), toInt(reader.getValue(section, "SecurityType")));
            editor.putBoolean(name(i, "Hidden"), "1".equals(reader.getValue(section, "Hidden")));
        }
        editor.putInt(KEY_COUNT, count);
        // On commit, all removals in one editor are applied before its puts, so a rewritten index
        // keeps its new values.
        editor.commit();
        return count;
    }

    /**
     * Integer.parseInt(null) also throws NumberFormatException, so null gives 0 as well.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
