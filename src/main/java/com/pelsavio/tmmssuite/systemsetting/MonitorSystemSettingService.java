package com.pelsavio.tmmssuite.systemsetting;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;

/**
 * Runs MonitorSystemSettingApp on its own thread while the active policy blocks the system
 * settings; each start checks the policy again and stops the monitor when it no longer blocks.
 */
public class MonitorSystemSettingService extends Service {
    private MonitorSystemSettingApp monitor;

    public static void start(Context context) {
        context.startService(new Intent(context, MonitorSystemSettingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PolicySharedPreference.isPolicyActive(this) && PolicySharedPreference.isSystemSettingsBlocked(this)) {
            if (monitor == null) {
                monitor = new MonitorSystemSettingApp((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
                        getApplicationContext());
                new Thread(monitor).start();
            }
            return START_STICKY;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
