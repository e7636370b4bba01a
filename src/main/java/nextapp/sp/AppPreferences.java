/*
 * Reads and writes the app's settings from the default SharedPreferences. Each instance only wraps
 * that SharedPreferences, while a static listener, registered once through from, records the time
 * of the latest change so callers can tell when a cached setting is stale. List and text settings
 * may be stored as strings, so integer reads go through getInt, which also accepts stored ints;
 * enum settings are stored by name and read back through getEnum. Unknown or unparsable stored
 * values give the getter's default.
 */
package nextapp.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences. The keys are those of the settings
 * screen (res/xml/preferences.xml).
 */
public class AppPreferences {

    /**
     * Enum settings are stored as name(); renaming a constant makes stored values fall back to the
     * getter's default.
     */
    public enum ProcessDisplayMode {
        HIDE_SYSTEM, SHOW_SYSTEM, SHOW_ACTIVE_SYSTEM
    }

    public enum SortMode {
        CONSUMPTION, NAME
    }

    public enum HistoryOverviewMode {
        PROCESS, POWER
    }

    /**
     * Renaming a key abandons the value already stored under the old one.
     */
    public static final String KEY_ROOT = "root";
    public static final String KEY_MONITOR = "monitor";
    public static final String KEY_MONITOR_STATE_ALERT = "monitorStateAlert";
    public static final String KEY_MONITOR_FOREGROUND = "monitorForeground";
    public static final String KEY_ANIMATION = "animation";
    public static final String KEY_TEMPERATURE_FAHRENHEIT = "temperatureFahrenheit";
    public static final String KEY_KILL_PROCESS = "killProcess";
    public static final String KEY_ANALYSIS_THRESHOLD = "analysisThreshold";
    public static final String KEY_ANALYSIS_NOTIFICATION_THRESHOLD = "analysisNotificationThreshold";
    public static final String KEY_HISTORY_HOURS = "historyHours";
    public static final String KEY_HISTORY_OVERVIEW_MODE = "historyOverviewMode";
    public static final String KEY_WIDGET_THEME = "widgetTheme";
    public static final String KEY_WIDGET_HIGH_PERFORMANCE = "widgetHighPerformance";
    public static final String KEY_SHELL_PATH = "shellPath";
    public static final String KEY_SYSTEM_LOAD_BASELINE = "systemLoadBaseline";
    public static final String KEY_PROCESS_DISPLAY_MODE = "processDisplayMode";
    public static final String KEY_PROCESSOR_CHART_ZOOM = "processorChartZoom";
    public static final String KEY_ENHANCED_STATS_ALERT_CARD = "enhancedStatsAlertCard";
    public static final String KEY_DESKTOP_OS_UNIX = "desktopOSUnix";
    public static final String KEY_DIAGNOSTICS = "diagnostics";

    /**
     * Set when the class loads, so until the first change getStartTime returns the class load
     * time.
     */
    private static long startTime = System.currentTimeMillis();

    /**
     * Held in a static final field so it stays strongly reachable; SharedPreferences keeps only
     * weak references to its listeners.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener CHANGE_LISTENER
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any key changes this, including writes made by this class's own setters.
            startTime = System.currentTimeMillis();
        }
    };

    /**
     * The SharedPreferences that the listener was last registered on; comparing with it keeps
     * from() from adding the listener again on each call.
     */
    private static SharedPreferences registered;

    /**
     * The time of the last change of any setting (or of the first use): callers that cache a setting
     * read it again when this is later than their last read.
     */
    public static long getStartTime() {
        return startTime;
    }

    public static AppPreferences from(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The check and the registration happen under one lock, so concurrent callers register the
        // listener at most once per SharedPreferences instance.
        synchronized (AppPreferences.class) {
            if (registered != prefs) {
                registered = prefs;
                prefs.registerOnSharedPreferenceChangeListener(CHANGE_LISTENER);
            }
        }
        return new AppPreferences(prefs);
    }

    private final SharedPreferences prefs;

    private AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Reads the value as a string first, since list and text settings store strings, e.g. "75"
     * gives 75; a value stored as an int throws ClassCastException and is read with getInt; text
     * such as "abc" gives the default. An unset key yields String.valueOf(defaultValue), which
     * parses back to the default.
     */
    private int getInt(String key, int defaultValue) {
        // ListPreference and EditTextPreference store their values as strings.
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
        } catch (ClassCastException ex) {
            return prefs.getInt(key, defaultValue);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * A stored name that matches no constant throws IllegalArgumentException from valueOf and
     * yields the default; an unset key reads the default's own name.
     */
    private <T extends Enum<T>> T getEnum(Class<T> type, String key, T defaultValue) {
        try {
            return Enum.valueOf(type, prefs.getString(key, defaultValue.name()));
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    public int getAnalysisThreshold() {
        return getInt(KEY_ANALYSIS_THRESHOLD, 50);
    }

    public int getAnalysisNotificationThreshold() {
        // -1 when the setting is unset.
        return getInt(KEY_ANALYSIS_NOTIFICATION_THRESHOLD, -1);
    }

    public int getSystemLoadBaseline() {
        // Read as an int, not through getInt, because setSystemLoadBaseline writes an int.
        return prefs.getInt(KEY_SYSTEM_LOAD_BASELINE, 0);
    }

    public void setSystemLoadBaseline(int baseline) {
        prefs.edit().putInt(KEY_SYSTEM_LOAD_BASELINE, baseline).apply();
    }

    /** The number of hours of history that charts show at first. */
    public int getVersion() {
        // 24 hours when unset or when the stored text is not a number.
        return getInt(KEY_HISTORY_HOURS, 24);
    }

    public HistoryOverviewMode getHistoryOverviewMode() {
        return getEnum(HistoryOverviewMode.class, KEY_HISTORY_OVERVIEW_MODE, HistoryOverviewMode.PROCESS);
    }

    public ProcessDisplayMode getProcessDisplayMode() {
        return getEnum(ProcessDisplayMode.class, KEY_PROCESS_DISPLAY_MODE, ProcessDisplayMode.HIDE_SYSTEM);
    }

    public void setProcessDisplayMode(ProcessDisplayMode mode) {
        // Stored as the constant's name, the form getEnum parses back.
        prefs.edit().putString(KEY_PROCESS_DISPLAY_MODE, mode.name()).apply();
    }

    public String getWidgetTheme() {
        return prefs.getString(KEY_WIDGET_THEME, "simple_dark");
    }

    /** The shell to run; null runs busybox's. */
    public String getNullValue() {
        String path = prefs.getString(KEY_SHELL_PATH, null);
        // Empty or whitespace-only text gives null; other text is trimmed, e.g. " /system/bin/sh "
        // becomes "/system/bin/sh".
        return path == null || path.trim().length() == 0 ? null : path.trim();
    }

    public boolean isRootEnabled() {
        return prefs.getBoolean(KEY_ROOT, false);
    }

    public boolean isMonitorEnabled() {
        return prefs.getBoolean(KEY_MONITOR, true);
    }

    public boolean isMonitorStateAlert() {
        return prefs.getBoolean(KEY_MONITOR_STATE_ALERT, false);
    }

    public boolean isMonitorForeground() {
        return prefs.getBoolean(KEY_MONITOR_FOREGROUND, true);
    }

    public boolean isAnimation() {
        return prefs.getBoolean(KEY_ANIMATION, true);
    }

    public boolean isDiagnostics() {
        return prefs.getBoolean(KEY_DIAGNOSTICS, false);
    }

    public void setDiagnostics(boolean diagnostics) {
        prefs.edit().putBoolean(KEY_DIAGNOSTICS, diagnostics).apply();
    }

    public boolean isTemperatureFahrenheit() {
        return prefs.getBoolean(KEY_TEMPERATURE_FAHRENHEIT, false);
    }

    public boolean isKillProcessEnabled() {
        return prefs.getBoolean(KEY_KILL_PROCESS, true);
    }

    public boolean isProcessorChartZoom() {
        return prefs.getBoolean(KEY_PROCESSOR_CHART_ZOOM, false);
    }

    public void setProcessorChartZoom(boolean zoom) {
        prefs.edit().putBoolean(KEY_PROCESSOR_CHART_ZOOM, zoom).apply();
    }

    public boolean isEnhancedStatsAlertCardVisible() {
        return prefs.getBoolean(KEY_ENHANCED_STATS_ALERT_CARD, true);
    }

    public void setEnhancedStatsAlertCardVisible(boolean visible) {
        prefs.edit().putBoolean(KEY_ENHANCED_STATS_ALERT_CARD, visible).apply();
    }

    public boolean isDesktopOSUnix() {
        return prefs.getBoolean(KEY_DESKTOP_OS_UNIX, false);
    }

    public void setDesktopOSUnix(boolean unix) {
        prefs.edit().putBoolean(KEY_DESKTOP_OS_UNIX, unix).apply();
    }

    public boolean isWidgetHighPerformance() {
        return prefs.getBoolean(KEY_WIDGET_HIGH_PERFORMANCE, false);
    }
}
