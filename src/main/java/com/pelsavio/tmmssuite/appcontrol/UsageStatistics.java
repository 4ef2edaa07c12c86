package com.pelsavio.tmmssuite.appcontrol;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.List;

/**
 * Recent app usage, from which callers take the app used last as the foreground one. Needs the
 * usage-access permission; without it the list is empty.
 */
public class UsageStatistics {
    private static final long RECENT_MILLIS = 60 * 60 * 1000L;

    /** The usage of the last hour; null where the system has no usage stats. */
    public static List<UsageStats> getUsageStats(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        return manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - RECENT_MILLIS, now);
    }
}
