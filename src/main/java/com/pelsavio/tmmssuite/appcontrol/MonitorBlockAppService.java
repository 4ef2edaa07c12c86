/*
 * Once a second on the main thread, this service takes the most recently used app from the usage
 * stats as the foreground app. When the app control database marks that package as blocked, it
 * rebuilds the blocked list and shows the block screen once per visit. A listener on
 * "POLICY_SHARED" rebuilds the list when any key starting with "APP_CONTROL_" changes. onCreate
 * starts the listener and the loop, and onDestroy stops both.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.Service;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.List;

/**
 * Watches the foreground app once a second; when an app on the blocked list comes to the foreground,
 * the list is rebuilt from the policy and the block screen is shown. A change of the app control
 * policy rebuilds the list at once.
 */
public class MonitorBlockAppService extends Service {
    private static final String TAG = LogTagUtil.getTag(MonitorBlockAppService.class);
    private static final long INTERVAL_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Package that was last shown the block screen; null while the foreground app is not blocked.
     */
    private String lastBlocked;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            // Reschedules itself after each check, so the loop runs until onDestroy removes the
            // callback.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * held nowhere else could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener policyListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (key != null && key.startsWith("APP_CONTROL_")) {
                        new AppInventory(MonitorBlockAppService.this).refreshBlockedApps();
                    }
                }
            };

    public static void start(Context context) {
        context.startService(new Intent(context, MonitorBlockAppService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new AppInventory(this).refreshBlockedApps();
        getSharedPreferences("POLICY_SHARED", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(policyListener);
        handler.postDelayed(check, INTERVAL_MILLIS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; onCreate then registers the
        // listener and starts the loop again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        getSharedPreferences("POLICY_SHARED", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(policyListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkForegroundApp() {
        List<UsageStats> stats = UsageStatistics.getUsageStats(this);
        UsageStats foreground = null;
        if (stats != null) {
            for (UsageStats s : stats) {
                // Strictly greater, so when two entries share a last-used time the first one met
                // stays.
                if (foreground == null || s.getLastTimeUsed() > foreground.getLastTimeUsed()) {
                    foreground = s;
                }
            }
        }
        String pkg = foreground == null ? null : foreground.getPackageName();
        if (pkg != null && AppControlDatabase.getInstance(getApplicationContext()).isBlockedApp(pkg)) {
            // Once per visit of the blocked app.
            if (!pkg.equals(lastBlocked)) {
                Log.d(TAG, "blocked app in the foreground: " + pkg);
                lastBlocked = pkg;
                new AppInventory(this).refreshAndShowBlockScreen(true);
            }
        } else {
            // Reset so that returning to a blocked app shows the screen again: blocked A at 1 s
            // shows it, A at 2 s does nothing, the launcher at 3 s clears this, and A at 4 s shows
            // it again.
            lastBlocked = null;
        }
    }
}
