package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The threats the last scans found, newest first; each row's delete removes its threat.
 */
public class ApplicationRiskActivity extends SherlockActivity {
    private ThreatScanResultListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_list);
        setTitle(R.string.application_risk);
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText(R.string.no_threats);
        list.setEmptyView(empty);
        adapter = new ThreatScanResultListAdapter(this, DetectedVirusDateHelper.getInstance(this).getQueryCursor(true), 0);
        list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
