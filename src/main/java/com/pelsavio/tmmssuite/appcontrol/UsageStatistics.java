package com.pelsavio.tmmssuite.appcontrol;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.List;

/**
 * Recent app usage, from which the foreground app is the one used last. Needs usage access.
 */
public class UsageStatistics {
    /** Usage of the last minute; null without the usage-stats service. */
    public static List<UsageStats> getUsageStats(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        return usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 60 * 1000, now);
    }
}
