package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.ScanSetting;

/**
 * What the security screen's application-risk card counts, under the same scan-type bits: the
 * threats of the last scans, newest first, each row's delete removing its threat; below them the
 * app risks, behaviour anomalies and network risks, each with its risk and app.
 */
public class ApplicationRiskActivity extends SherlockActivity {
    private ThreatScanResultListAdapter adapter;
    private SimpleCursorAdapter riskAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_risk);
        setTitle(R.string.application_risk);
        int type = new ScanSetting(this).getSecurityScanType();
        ListView list = (ListView) findViewById(R.id.list);
        adapter = new ThreatScanResultListAdapter(this,
                (type & 1) != 0 ? DetectedVirusDateHelper.getInstance(this).getQueryCursor(true) : null, 0);
        list.setAdapter(adapter);

        MarsResultDataHelper mars = MarsResultDataHelper.getInstance(this);
        // A merge of no cursors has no columns, so without these categories the list has no cursor.
        Cursor riskCursor = (type & (2 | 4 | 8)) == 0 ? null : new MergeCursor(new Cursor[] {
                (type & 2) != 0 ? mars.queryAppRisks() : null, (type & 4) != 0 ? mars.queryBehaviorAnomalies() : null,
                (type & 8) != 0 ? mars.queryNetworkRisks() : null});
        riskAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, riskCursor,
                new String[] {"detail", "packageName"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        ListView riskList = (ListView) findViewById(R.id.riskList);
        riskList.setAdapter(riskAdapter);

        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText(R.string.no_threats);
        if (riskCursor == null || riskCursor.getCount() == 0) {
            riskList.setVisibility(View.GONE);
            list.setEmptyView(empty);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        riskAdapter.changeCursor(null);
        super.onDestroy();
    }
}
