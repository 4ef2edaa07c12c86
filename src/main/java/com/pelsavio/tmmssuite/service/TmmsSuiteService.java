/*
 * Android service that acts on start intents: an AntiSpamCommand extra of -1 initialises and then
 * starts anti-spam control, and any other intent does nothing.
 */
package com.pelsavio.tmmssuite.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Runs the commands other components send it. "AntiSpamCommand" -1 starts anti-spam.
 */
public class TmmsSuiteService extends Service {

    private static final String LOG_TAG = LogTagUtil.getTag(TmmsSuiteService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra (read as 0), is ignored.
        if (intent != null && intent.getIntExtra("AntiSpamCommand", 0) == -1) {
            Log.d(LOG_TAG, "AntiSpamCommand: start");
            AntiSpamServiceControl.init(this);
            AntiSpamServiceControl.start(this);
        }
        // Not sticky: after a kill the system does not restart it with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
