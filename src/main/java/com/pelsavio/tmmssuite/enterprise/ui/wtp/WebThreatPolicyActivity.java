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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_text);
        SharedPreferences policy = getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        String none = getString(R.string.none);
        ((TextView) findViewById(R.id.infoText)).setText(
                getString(R.string.wtp_enabled, getString("1".equals(policy.getString("WTP_ENABLED", "0")) ? R.string.on : R.string.off)) + "\n"
                + getString(R.string.wtp_blocked, policy.getString("WTP_BLOCKED_LIST", none)) + "\n"
                + getString(R.string.wtp_approved, policy.getString("WTP_APPROVED_LIST", none)));
    }
}
