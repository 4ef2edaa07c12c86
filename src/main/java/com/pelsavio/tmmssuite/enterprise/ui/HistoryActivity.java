/*
 * Reads every sys log line once on creation and lists them in reverse of the order read, one text
 * row per line.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.syslog.SysLogRW;

import java.util.Collections;
import java.util.List;

/**
 * The history: the lines of the sys log, newest first.
 */
public class HistoryActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_list);
        List<String> lines = new SysLogRW(this).read();
        // Reversed in place, so the last line read is shown first.
        Collections.reverse(lines);
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText(R.string.history_empty);
        // The empty view shows history_empty whenever the list has no lines.
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }
}
