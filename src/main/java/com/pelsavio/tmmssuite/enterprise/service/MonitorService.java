package com.pelsavio.tmmssuite.enterprise.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.version.VersionInfo;

import java.io.File;

/**
 * Sets up and starts the native monitor (MonitorControl) on a worker thread, and kills it when
 * the service is destroyed. The Application starts it below API 24.
 */
public class MonitorService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, MonitorService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MonitorControl.createMonitorEnvironment(context);
                if (new File(context.getFilesDir(), "monitor").exists()) {
                    RegisterSharedPreferencesHandler.setLastVersion(context, VersionInfo.getVersionName());
                }
                MonitorControl.startMonitor(context);
            }
        }).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        MonitorControl.killMonitor(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
