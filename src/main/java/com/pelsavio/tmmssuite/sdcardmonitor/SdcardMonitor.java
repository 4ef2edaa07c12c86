/*
 * Logs each mount, unmount and removal of external storage together with the current storage
 * state. start is synchronized and returns early once a receiver exists, so repeated calls
 * register only one receiver per process.
 */
package com.pelsavio.tmmssuite.sdcardmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Watches the SD card being mounted and removed, and logs its state.
 */
public class SdcardMonitor {
    private static final String LOG_TAG = LogTagUtil.getTag(SdcardMonitor.class);
    private static BroadcastReceiver receiver;

    public static synchronized void start(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.i(LOG_TAG, intent.getAction() + " " + intent.getData()
                        + ", state " + Environment.getExternalStorageState());
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file URI of the volume, and a filter without a data scheme
        // would match none of them.
        filter.addDataScheme("file");
        // Registered on the application context so it outlives the caller.
        context.getApplicationContext().registerReceiver(receiver, filter);
        Log.i(LOG_TAG, "SD card " + Environment.getExternalStorageState());
    }
}
