/*
 * Reads the policy preferences once, when the screen is created. It shows three lines: whether web
 * threat protection is on, the blocked sites and the approved sites.
 */
package com.pelsavio.tmmssuite.enterprise.ui.wtp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The web threat policy the server set, as the policy sync keeps it in "POLICY_SHARED":
 * WTP_ENABLED ("1" on), WTP_BLOCKED_LIST and WTP_APPROVED_LIST (comma-separated sites).
 */
public class WebThreatPolicyActivity extends SherlockActivity {
    public static final String KEY_ENABLED = "WTP_ENABLED";
    public static final String KEY_BLOCKED_LIST = "WTP_BLOCKED_LIST";
    public static final String KEY_APPROVED_LIST = "WTP_APPROVED_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_text);
        // Only the exact string "1" means on. A missing key defaults to "0", so any other value
        // shows off.
        SharedPreferences policy = getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.infoText)).setText(
                getString(R.string.wtp_enabled, getString("1".equals(policy.getString(KEY_ENABLED, "0")) ? R.string.on : R.string.off)) + "\n"
                + getString(R.string.wtp_blocked, sites(policy.getString(KEY_BLOCKED_LIST, ""))) + "\n"
                + getString(R.string.wtp_approved, sites(policy.getString(KEY_APPROVED_LIST, ""))));
    }

    /**
     * A missing list reads as an empty string and so shows as none. Otherwise the list is shown as
     * stored, commas included.
     */
    private String sites(String list) {
        return list.length() == 0 ? getString(R.string.none) : list;
    }
}
