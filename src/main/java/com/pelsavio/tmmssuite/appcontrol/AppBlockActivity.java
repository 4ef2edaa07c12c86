/*
 * Shows the policy's blocked apps in a two-line list, with app name above package name, from a
 * cursor the app control database returns. The query runs again on every onResume, so policy
 * changes show when the screen returns. The cursor is closed before it is replaced and on destroy.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * Shown over a blocked app: lists the apps the policy blocks.
 */
public class AppBlockActivity extends Activity {
    private Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_block);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The previous resume's cursor is closed before a new one replaces it, so repeated resumes
        // leave no cursor open.
        closeCursor();
        cursor = AppControlDatabase.getInstance(getApplicationContext()).queryBlockedApps();
        ListView list = (ListView) findViewById(R.id.app_block_list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {"AppName", "PackageName"}, new int[] {android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onDestroy() {
        closeCursor();
        super.onDestroy();
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
