/*
 * Copies ScanSetting's trusted apps into a list, sorts it and binds it to a one-line text list.
 * The empty view carries the trusted_apps_empty text when there are no entries.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.setting.ScanSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The apps the user trusts (ScanSetting's trusted apps), sorted by package name.
 */
public class TrustedAppListActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_list);
        setTitle(R.string.menu_trusted_apps);
        // Copied so that Collections.sort works on a mutable List of its own and does not reorder
        // what ScanSetting returned.
        List<String> apps = new ArrayList<String>(new ScanSetting(this).getTrustedApps());
        // Natural String order is case-sensitive: "Zeta" sorts before "alpha", because uppercase
        // letters come before lowercase ones.
        Collections.sort(apps);
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText(R.string.trusted_apps_empty);
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, apps));
    }
}
