/*
 * Builds a checklist from the collect_log_items array with every row ticked. The button turns the
 * ticked positions into an index array, and a background task hands it to LogRetriever, first to
 * collect and then to compress into a fixed-name zip. The button stays disabled until the task's
 * result reaches the screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.mdm.R;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.LogRetriever;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;

/**
 * Support log collection: the user ticks the logs to send (the rows are LogRetriever's indexes
 * 0-5), the logs are collected and compressed into a zip in the app's files folder, and the
 * screen says where the zip is.
 */
public class CollectLogActivity extends Activity {
    public static final String ZIP_NAME = "support_logs.zip";

    private ListView list;
    private Button collect;
    private TextView result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.lockPortrait(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_log);
        list = (ListView) findViewById(R.id.collect_log_list);
        collect = (Button) findViewById(R.id.collect_log_button);
        result = (TextView) findViewById(R.id.collect_log_result);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                getResources().getStringArray(R.array.collect_log_items)));
        // Every row starts ticked, so an untouched list collects all logs.
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, true);
        }
        collect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                collectLogs();
            }
        });
    }

    private void collectLogs() {
        // Positions never ticked are absent from this array and read as false.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        int count = 0;
        // Two passes: the first counts the ticks to size the array exactly, and the second fills
        // it in row order, e.g. rows 0, 2 and 5 ticked give {0, 2, 5}.
        for (int i = 0; i < list.getCount(); i++) {
            if (checked.get(i)) {
                count++;
            }
        }
        final int[] which = new int[count];
        for (int i = 0, n = 0; i < list.getCount(); i++) {
            if (checked.get(i)) {
                which[n++] = i;
            }
        }
        // Disabled so a second tap cannot start another task while this one runs; onPostExecute
        // enables it again.
        collect.setEnabled(false);
        result.setText(R.string.collect_log_running);
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                LogRetriever retriever = new LogRetriever(getApplicationContext());
                File zip = new File(getFilesDir(), ZIP_NAME);
                // Collection runs before compression, which receives only the chosen indexes.
                retriever.collectLogs();
                retriever.compressLogs(which, zip);
                return zip;
            }

            @Override
            protected void onPostExecute(File zip) {
                collect.setEnabled(true);
                // A zip that is missing or empty has length 0 and shows the failure text.
                result.setText(zip.length() > 0 ? getString(R.string.collect_log_saved, zip.getAbsolutePath())
                        : getString(R.string.collect_log_failed));
            }
        }.execute();
    }
}
