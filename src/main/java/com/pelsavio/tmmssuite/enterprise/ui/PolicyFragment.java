/*
 * Rebuilds its text on every resume from the policy preferences file, so a sync made while the tab
 * was hidden shows when it returns.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.mdm.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * Policy tab: the values of the policy the MDM server last sent, one "name: value" line each.
 */
public class PolicyFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_info, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        StringBuilder sb = new StringBuilder();
        // A last sync time of "0" means no policy has arrived yet, and only the policy_none text
        // is shown.
        if ("0".equals(PolicySharedPreference.getLastSyncTime(getActivity()))) {
            sb.append(getString(R.string.policy_none));
        } else {
            // Copying into a TreeMap lists the entries sorted by name instead of in the file's
            // hash order.
            Map<String, ?> values = new TreeMap<String, Object>(getActivity()
                    .getSharedPreferences(PolicySharedPreference.SHARED_NAME, Context.MODE_PRIVATE).getAll());
            for (Map.Entry<String, ?> e : values.entrySet()) {
                // Each value is printed by its string form, e.g. a stored true appears as "name:
                // true".
                sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }
        ((TextView) getView().findViewById(R.id.tabInfoText)).setText(sb.toString());
    }
}
