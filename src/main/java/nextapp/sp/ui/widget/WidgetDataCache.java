/*
 * Static two-minute cache of the last two hours of history data for widgets. It is refreshed only
 * while monitor widgets exist, and getMonitor returns null before the first refresh.
 */
package nextapp.sp.ui.widget;

import android.content.Context;

import nextapp.sp.history.HistorySeries;

/**
 * Provides short-term data caching for widgets that use
 * usage history data.
 */
public final class WidgetDataCache {
    private static final int CACHE_MAX_AGE = 1000 * 60 * 2;

    private static HistorySeries cachedMonitor;
    private static long lastRefresh;

    public static HistorySeries getMonitor() {
        return cachedMonitor;
    }

    static boolean isStale(Context context) {
        // Stale only when at least one monitor widget exists and more than 120000 ms have passed.
        // lastRefresh starts at 0, so the first check with monitor widgets is always stale.
        return WidgetRegistry.hasMonitorWidgets(context) && (System.currentTimeMillis() - lastRefresh) > CACHE_MAX_AGE;
    }

    static void refreshMonitor(Context context) {
        long now = System.currentTimeMillis();
        // The window runs from 7200000 ms, two hours, before now up to now.
        long earliestTime = now - (1000 * 60 * 60 * 2);
        cachedMonitor = new HistorySeries(context, earliestTime, now, 30, 1);
        lastRefresh = now;
    }
}
