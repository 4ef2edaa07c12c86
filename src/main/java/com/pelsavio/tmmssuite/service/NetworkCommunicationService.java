/*
 * Runs each start request on its own thread. That thread downloads the policy into a temporary
 * file, renames it over the stored policy file, applies it, and then stops the service with the
 * start id it was given. The service offers no binding.
 */
package com.pelsavio.tmmssuite.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyApplier;
import com.pelsavio.tmmssuite.enterprise.policymanager.util.ComposeUri;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.util.FilePaths;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Syncs with the MDM server: each start fetches the device's policy file into
 * getFilesDir() + FilePaths.POLICY_FILE on a worker thread and applies it (PolicyApplier), then
 * the service stops.
 */
public class NetworkCommunicationService extends Service {
    private static final String LOG_TAG = LogTagUtil.getTag(NetworkCommunicationService.class);

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncPolicy(NetworkCommunicationService.this);
                // Stops the service only if startId is still the most recent start, so a sync
                // started later keeps it running.
                stopSelf(startId);
            }
        }).start();
        // After the process is killed the service is not restarted, so the next sync needs a new
        // start.
        return START_NOT_STICKY;
    }

    /** Fetches the policy file; true when a new one is stored and applied. */
    static boolean syncPolicy(Context context) {
        // A null URI means there is no server to ask, so the sync ends here without reporting any
        // result.
        String uri = ComposeUri.compose(context, "policy.ini", false);
        if (uri == null) {
            Log.d(LOG_TAG, "no server, no policy sync");
            return false;
        }
        try {
            byte[] policy = new TMMSHttpClient(context).readBytes(new HttpGet(uri));
            File file = new File(context.getFilesDir() + FilePaths.POLICY_FILE);
            // Writing to a .part file and then renaming it means the stored policy is replaced
            // only by a complete download; a failed write leaves the old file in place.
            File part = new File(file.getPath() + ".part");
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(policy);
            } finally {
                out.close();
            }
            // If the rename fails, this returns false and the policy is not applied.
            return part.renameTo(file) && PolicyApplier.apply(context, file);
        } catch (Exception e) {
            Log.w(LOG_TAG, "policy sync failed: " + e);
            // A failure while downloading, writing or applying is reported to PolicyApplier as a
            // failed result.
            PolicyApplier.sendResult(context, false);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
