/*
 * Rebuilds one text block on every resume through the line helper. It covers device fields,
 * enrolment, the server address, the licence, the last policy sync, the stored root status and
 * whether a policy is active. Reading on resume keeps the tab current after an enrolment or sync
 * done elsewhere.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.status.StatusManager;
import com.pelsavio.tmmssuite.util.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Status tab: the device, its enrolment with the MDM server, the licence and the last policy sync.
 */
public class StatusFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_info, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context ctx = getActivity();
        boolean registered = RegisterSharedPreferencesHandler.isRegistered(ctx);
        // Kept as a string; "0" means no sync, and anything else is read as milliseconds since the
        // epoch.
        String lastSync = PolicySharedPreference.getLastSyncTime(ctx);
        StringBuilder sb = new StringBuilder();
        line(sb, R.string.status_device, Build.MANUFACTURER + " " + Build.MODEL);
        line(sb, R.string.status_android, Build.VERSION.RELEASE);
        line(sb, R.string.status_enrolment, getString(registered ? R.string.status_enrolled : R.string.status_not_enrolled));
        line(sb, R.string.status_server, Utils.getServerUrl(ctx));
        line(sb, R.string.status_licence, getString(LicenseStatus.isExpired(ctx) ? R.string.status_licence_expired
                : R.string.status_licence_valid));
        // Formatted in the device's locale and time zone with the default date and time styles.
        line(sb, R.string.status_last_sync, "0".equals(lastSync) ? getString(R.string.status_never)
                : DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(lastSync))));
        // Shows the never text when the status file has no root status stored yet.
        line(sb, R.string.status_root, ctx.getSharedPreferences(StatusManager.STATUS_SHARED, Context.MODE_PRIVATE)
                .getString(StatusManager.KEY_ROOT_STATUS, getString(R.string.status_never)));
        line(sb, R.string.status_compliance, getString(PolicySharedPreference.isPolicyActive(ctx)
                ? R.string.status_policy_enforced : R.string.status_no_policy));
        ((TextView) getView().findViewById(R.id.tabInfoText)).setText(sb.toString());
    }

    /**
     * Appends the label's text, ": ", the value and a line break; a null value is appended as
     * "null".
     */
    private void line(StringBuilder sb, int label, String value) {
        sb.append(getString(label)).append(": ").append(value).append('\n');
    }
}
