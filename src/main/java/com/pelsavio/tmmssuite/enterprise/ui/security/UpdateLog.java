/*
 * Shows the UpdateLogDb entries as plain text rows, queried again each time the screen resumes.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelsavio.tmmssuite.antimalware.db.UpdateLogDb;
import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * Lists the update log, newest first.
 */
public class UpdateLog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView.
        Utils.initActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_log);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so entries added while the screen was hidden appear when it
        // returns.
        ListView list = (ListView) findViewById(R.id.update_log_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new UpdateLogDb(this).getLogs()));
    }
}
