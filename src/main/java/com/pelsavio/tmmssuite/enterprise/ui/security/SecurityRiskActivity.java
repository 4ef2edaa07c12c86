/*
 * Shows one security risk, chosen by EXTRA_SECURITY_TYPE. The USB debugging case uses fixed texts.
 * Any other value, including a missing extra, builds the network-protection text from the issue
 * bits SecurityUtil reports. The fix button opens the settings screen chosen in the same branch;
 * it is held in a final local so the click listener can use it.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.security.SecurityInfo;
import com.pelsavio.tmmssuite.security.SecurityUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * One security risk ("Security Type": "Usb Debug" or "Network Protection"): what was found and a
 * button to the system settings that fix it.
 */
public class SecurityRiskActivity extends SherlockActivity {
    public static final String EXTRA_SECURITY_TYPE = "Security Type";
    public static final String TYPE_USB_DEBUG = "Usb Debug";
    public static final String TYPE_NETWORK_PROTECTION = "Network Protection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_risk);
        TextView detail = (TextView) findViewById(R.id.riskDetail);
        Button fix = (Button) findViewById(R.id.fixButton);
        final String action;
        // Constant-first equals: a missing extra reads as null and falls through to the network
        // branch.
        if (TYPE_USB_DEBUG.equals(getIntent().getStringExtra(EXTRA_SECURITY_TYPE))) {
            setTitle(R.string.usb_debugging);
            detail.setText(R.string.usb_debug_risk);
            fix.setText(R.string.usb_debug_fix);
            action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
        } else {
            setTitle(R.string.network_protection);
            int issues = SecurityUtil.getNetworkIssues(this);
            SharedPreferences prefs = getSharedPreferences(SecurityUtil.PREFS_NAME, Context.MODE_PRIVATE);
            // The certificate counts as malicious only when the untrusted-certificate bit is set
            // and the stored "malicious_cert" value equals CERT_SYSTEM_TRUSTED. An absent value
            // reads as 0.
            boolean maliciousCert = (issues & SecurityInfo.SELF_CERT_UNTRUSTED) != 0
                    && prefs.getInt("malicious_cert", 0) == SecurityInfo.CERT_SYSTEM_TRUSTED;
            StringBuilder text = new StringBuilder();
            if (maliciousCert) {
                // The expiry is stored in seconds and Date takes milliseconds, hence the factor
                // 1000: 1000000000 seconds becomes 1000000000000 ms.
                String expiry = DateFormat.getDateInstance().format(new Date(prefs.getLong(SecurityInfo.KEY_CERT_EXPIRY, 0) * 1000));
                text.append(getString(R.string.malicious_certificate, prefs.getString(SecurityInfo.KEY_CERT_SUBJECT, ""),
                        prefs.getString(SecurityInfo.KEY_CERT_ISSUER, ""), expiry)).append('\n');
            } else if ((issues & SecurityInfo.SELF_CERT_UNTRUSTED) != 0) {
                text.append(getString(R.string.untrusted_certificate)).append('\n');
            }
            // Each further set bit adds its own line, so several issues are listed together.
            if ((issues & SecurityInfo.SSL_STRIP_DETECTED) != 0) {
                text.append(getString(R.string.ssl_strip)).append('\n');
            }
            if ((issues & SecurityInfo.ROGUE_ACCESS_DETECTED) != 0) {
                text.append(getString(R.string.rogue_access_point)).append('\n');
            }
            if ((issues & SecurityInfo.INSECURE_WIFI) != 0) {
                text.append(getString(R.string.insecure_wifi)).append('\n');
            }
            // trim drops the trailing newline. When no bits are set at all, the no-issue text is
            // shown instead.
            detail.setText(issues == 0 ? getString(R.string.network_no_issue) : text.toString().trim());
            fix.setText(maliciousCert ? R.string.certificate_fix : R.string.network_fix);
            // A malicious certificate sends the user to the security settings; every other network
            // case goes to the Wi-Fi settings.
            action = maliciousCert ? Settings.ACTION_SECURITY_SETTINGS : Settings.ACTION_WIFI_SETTINGS;
        }
        fix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(action));
            }
        });
    }
}
