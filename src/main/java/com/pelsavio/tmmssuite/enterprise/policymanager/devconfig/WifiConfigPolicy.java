package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.Context;

/**
 * One Wi-Fi network of the device configuration policy, as DevConfigPolicySharePref stored it.
 * The SSID is kept in WifiConfiguration form (in double quotes). The pre-shared key and the EAP
 * password stay in the preferences and are read only when a configuration is built.
 */
public class WifiConfigPolicy {
    final int index;
    String ssid;
    int securityType;
    boolean hiddenSsid;
    String identity;
    String eap;
    String phase2;
    String caCert;
    String clientCert;
    String privateKey;
    String anonymousIdentity;
    /** The EAP method (getEap) as flags, for the API 18+ enterprise configuration. */
    boolean eapPeap, eapTls, eapTtls;

    WifiConfigPolicy(int index) {
        this.index = index;
    }

    /** 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 802.1x EAP. */
    public int getSecurityType() {
        return securityType;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isHiddenSsid() {
        return hiddenSsid;
    }

    public String getSecurityKey(Context context) {
        return DevConfigPolicySharePref.getSecret(context, index, DevConfigPolicySharePref.KEY_SECURITY_KEY);
    }

    public String getPassword(Context context) {
        return DevConfigPolicySharePref.getSecret(context, index, DevConfigPolicySharePref.KEY_PASSWORD);
    }

    /** A passphrase or text WEP key goes to WifiConfiguration in double quotes. */
    public String convertKey(String key) {
        return "\"" + key + "\"";
    }

    public String getIdentity() {
        return identity;
    }

    public String getEap() {
        return eap;
    }

    public String getPhase2() {
        return phase2;
    }

    public String getCaCert() {
        return caCert;
    }

    public String getClientCert() {
        return clientCert;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getAnonymousIdentity() {
        return anonymousIdentity;
    }
}
