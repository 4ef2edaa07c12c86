/*
 * Drives a manual scan and its screen through process-wide static state. The caller sets the
 * parameters and manualScanStarted, then opens the activity, which starts a ScanThread with the
 * static Progress as its listener. Progress records counts and the outcome from the scan thread
 * and posts a refresh to the main thread, where only the resumed instance, held in visible,
 * redraws. Because Progress outlives each activity, reopening the screen shows the running or last
 * scan instead of starting another.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.mdm.R;

/**
 * The manual scan: started with manualScanStarted set, it runs the engine's ScanThread with the
 * parameters given, shows its progress (Stop ends it) and then its outcome. The progress is kept
 * for the process, so the screen opened again from the scan notification shows the same scan.
 */
public class ScanningActivity extends SherlockActivity {
    /**
     * Read and cleared by startRequestedScan, so each request starts at most one scan across
     * onCreate and onNewIntent.
     */
    public static boolean manualScanStarted = false;
    private static int scanType = ScanThread.SCAN_THREAT | ScanThread.SCAN_PRIVACY;
    private static int scanSource = ScanThread.SOURCE_MANUAL;
    private static final Progress progress = new Progress();
    /**
     * The resumed instance, or null while none is in front. Posted refreshes skip the screen while
     * it is not showing.
     */
    private static ScanningActivity visible;

    private ProgressBar progressBar;
    private TextView status;
    private Button action;

    /** scanType: ScanThread.SCAN_* bits (7 extended, 3 normal); source: ScanThread.SOURCE_*. */
    public static void setScanParameters(int type, int source) {
        // Applies to the next scan started; a running thread keeps the ints it was built with.
        scanType = type;
        scanSource = source;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanning);
        setTitle(R.string.manual_scan_title);
        progressBar = (ProgressBar) findViewById(R.id.scanProgress);
        status = (TextView) findViewById(R.id.scanStatus);
        action = (Button) findViewById(R.id.scanAction);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanThread scan = ScanThread.getCurrentInstance();
                // While a scan thread is alive and unfinished, the button stops it; otherwise the
                // same button closes the screen.
                if (!progress.finished && scan != null && scan.isAlive()) {
                    scan.stopScan();
                } else {
                    finish();
                }
            }
        });
        startRequestedScan();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startRequestedScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = this;
        refresh();
    }

    @Override
    protected void onPause() {
        visible = null;
        super.onPause();
    }

    /** Starts the scan the security screen asked for, unless a scan already runs. */
    private void startRequestedScan() {
        // Clearing the flag first means a later onCreate or onNewIntent without a new request only
        // shows the stored progress.
        if (!manualScanStarted) {
            return;
        }
        manualScanStarted = false;
        ScanThread running = ScanThread.getCurrentInstance();
        // A scan still running keeps going: the request is dropped and the screen shows that
        // scan's progress.
        if (running != null && running.isAlive()) {
            return;
        }
        // Progress is reset before the thread starts, so the screen does not show the previous
        // scan's counts. It keeps the application context because Progress is static and outlives
        // this activity.
        progress.start(getApplicationContext());
        new ScanThread(this, scanType, scanSource, progress).start();
    }

    private void refresh() {
        // Max is at least 1, so the bar has a range before the first callback, while total is
        // still 0.
        progressBar.setMax(Math.max(progress.total, 1));
        progressBar.setProgress(progress.scanned);
        // Three cases: no scan started in this process, a scan in progress, or a finished scan
        // showing its outcome.
        if (!progress.started) {
            status.setText("");
            action.setText(R.string.done);
        } else if (!progress.finished) {
            // name is null until the first progress callback, so the generic scanning text shows
            // until then. Example: scanned 12 of total 40 fills the bar to 12/40.
            status.setText(progress.name == null ? getString(R.string.scanning)
                    : getString(R.string.scanning_item, progress.name, progress.scanned, progress.total));
            action.setText(R.string.stop);
        } else {
            status.setText(progress.outcome(this));
            action.setText(R.string.done);
        }
    }

    /** The state of the last manual scan, told by the scan thread. */
    private static class Progress implements ScanThread.ScanListener {
        private final Handler main = new Handler(Looper.getMainLooper());
        private Context context;
        /**
         * volatile because the scan thread writes these fields and the main thread reads them in
         * refresh.
         */
        volatile boolean started, finished, completed;
        volatile int scanned, total, found;
        volatile String name;

        void start(Context appContext) {
            context = appContext;
            started = true;
            finished = false;
            scanned = 0;
            total = 0;
            name = null;
            ManualScanNotification.show(context, context.getString(R.string.scanning), true);
        }

        String outcome(Context c) {
            // completed false means the scan was stopped. Otherwise found picks the message: 0
            // gives the none-found text, and 3 gives the found text with 3.
            return !completed ? c.getString(R.string.scan_stopped)
                    : found == 0 ? c.getString(R.string.scan_done_none) : c.getString(R.string.scan_done_found, found);
        }

        @Override
        public void onScanProgress(int scanned, int total, String name) {
            this.scanned = scanned;
            this.total = total;
            this.name = name;
            post();
        }

        @Override
        public void onScanFinished(boolean completed, int found) {
            this.completed = completed;
            this.found = found;
            finished = true;
            // The notification gets the outcome even when no scanning screen is visible.
            ManualScanNotification.show(context, outcome(context), false);
            post();
        }

        /**
         * Callbacks arrive on the scan thread, so the refresh is posted to the main looper, the
         * only thread allowed to touch views.
         */
        private void post() {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (visible != null) {
                        visible.refresh();
                    }
                }
            });
        }
    }
}
