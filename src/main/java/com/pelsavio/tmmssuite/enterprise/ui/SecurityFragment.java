/*
 * Shows the security tab layout, whose one button opens PrivacyScanActivity; the tab itself reads
 * no state.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Security tab: opens the security screen (scan status, scan and pattern update).
 */
public class SecurityFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView must return the view for the fragment to
        // add.
        View view = inflater.inflate(R.layout.tab_security, container, false);
        view.findViewById(R.id.openSecurityButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap starts the activity anew from the hosting activity's context.
                startActivity(new Intent(getActivity(), PrivacyScanActivity.class));
            }
        });
        return view;
    }
}
