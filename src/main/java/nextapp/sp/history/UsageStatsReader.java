/*
 * Wraps the system UsageStatsManager to fetch per-package usage aggregated over a time range. On
 * SDK levels below 21 no manager is obtained, and queryUsage returns null.
 */
package nextapp.sp.history;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Map;

import nextapp.sp.util.DeviceFeatures;

public class UsageStatsReader {
    private final UsageStatsManager manager;

    public UsageStatsReader(Context context) {
        manager = DeviceFeatures.sdkVersion < 21 ? null: getUsageManager(context);
    }

    @TargetApi(22)
    private static UsageStatsManager getUsageManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    @TargetApi(22)
    private AppUsage aggregateUsage(long start, long end) {
        // queryAndAggregateUsageStats merges all intervals in the range into one UsageStats per
        // package name.
        Map<String, UsageStats> m = manager.queryAndAggregateUsageStats(start, end);
        return new AppUsage(m);
    }

    public AppUsage queryUsage(long start, long end) {
        if (manager == null) {
            return null;
        }

        return aggregateUsage(start, end);
    }

    @TargetApi(21)
    public static class AppUsage {
        private final Map<String,UsageStats> stats;

        private AppUsage(Map<String,UsageStats> m) {
            stats = m;
        }

        public long getLastUsed(String p) {
            UsageStats us = stats.get(p);
            // A package with no entry in the aggregated map returns -1 instead of a time.
            if (us == null) {
                return -1L;
            } else {
                return us.getLastTimeUsed();
            }
        }
    }
}
