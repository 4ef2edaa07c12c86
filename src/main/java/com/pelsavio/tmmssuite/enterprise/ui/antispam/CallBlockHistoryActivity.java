/*
 * Shows block-history records as plain text rows, rebuilt in onResume from a fresh database query.
 * Subclasses choose which records to show by overriding getRecordType.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsavio.tmmssuite.antispam.db.BlockHistoryDatabase;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * Lists the blocked calls, newest first.
 */
public class CallBlockHistoryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the lock is in place before the layout is inflated.
        Utils.lockPortrait(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_history);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ListView list = (ListView) findViewById(R.id.block_history_list);
        // Querying on each resume picks up records blocked while the screen was in the background.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new BlockHistoryDatabase(this).getRecords(getRecordType())));
    }

    /**
     * SmsBlockHistoryActivity overrides this to return TYPE_SMS; everything else about the screen
     * is shared.
     */
    protected int getRecordType() {
        return BlockHistoryDatabase.TYPE_CALL;
    }
}
