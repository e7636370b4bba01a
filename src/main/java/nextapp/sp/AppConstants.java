/*
 * Holds the string names that the app's components agree on: log tags, broadcast actions, intent
 * extras and the help and logging helpers built on them. Each action constant is the shared prefix
 * plus a suffix, so all of them live in one namespace. Several constants are second names that
 * share one value, and a receiver or reader using either name matches the other. The EventType
 * enum maps the lower-case tab ids carried in intents back to constants. The static helpers need
 * no call order; the empty ones keep no state.
 */
package nextapp.sp;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Names shared across the app: log tags, broadcast actions and intent extras. Where one value is
 * sent under one name and read under another, both names hold the same value.
 */
public class AppConstants {

    /**
     * Log tag used by logEvent here and by BillingManager and the analysis screens; TAG is the
     * same string.
     */
    public static final String LOG_TAG = "nextapp.sp";
    public static final String TAG = LOG_TAG;

    /**
     * Every action below is this prefix plus a suffix, so changing it changes the value of each
     * action at once.
     */
    public static final String ACTION_PREFIX = "nextapp.sp.action.";

    public static final String ACTION_OVERVIEW_REFRESH = ACTION_PREFIX + "OVERVIEW_REFRESH";
    public static final String ACTION_UPGRADE_PURCHASE = ACTION_PREFIX + "UPGRADE_PURCHASE";
    public static final String ACTION_UPGRADE_COMPLETE = ACTION_PREFIX + "UPGRADE_COMPLETE";
    public static final String ACTION_NAVIGATE = ACTION_PREFIX + "NAVIGATE";
    public static final String ACTION_PHONE_STATE_PERMISSION_GRANTED = ACTION_PREFIX + "PHONE_STATE_PERMISSION_GRANTED";
    /**
     * The same string as ACTION_PHONE_STATE_PERMISSION_GRANTED, so a broadcast sent under either
     * name reaches receivers registered under the other.
     */
    public static final String NETWORK_ACTION = ACTION_PHONE_STATE_PERMISSION_GRANTED;
    public static final String ACTION_LOCATION_PERMISSION_GRANTED = ACTION_PREFIX + "LOCATION_PERMISSION_GRANTED";
    public static final String LOCATION_ACTION = ACTION_LOCATION_PERMISSION_GRANTED;
    public static final String ACTION_PROCESS_STATE_CHANGED = ACTION_PREFIX + "PROCESS_STATE_CHANGED";
    public static final String ACTION_LIVE_UPDATE = ACTION_PREFIX + "LIVE_UPDATE";
    /**
     * Three names share one action value: a broadcast sent as ACTION_LIVE_UPDATE, ACTION_REFRESH
     * or ACTION_PROCESS_REFRESH is the same broadcast to every receiver of any of them.
     */
    public static final String ACTION_REFRESH = ACTION_LIVE_UPDATE;
    public static final String ACTION_PROCESS_REFRESH = ACTION_LIVE_UPDATE;
    public static final String ACTION_UPDATE = ACTION_PREFIX + "UPDATE";
    public static final String ACTION_MODE = ACTION_PREFIX + "MODE";
    public static final String ACTION_STATE = ACTION_PREFIX + "STATE";
    public static final String ACTION_ROOT_STATE = ACTION_PREFIX + "ROOT_STATE";
    public static final String ACTION_SETUP_STATE = ACTION_PREFIX + "SETUP_STATE";
    public static final String ACTION_FOREGROUND_USAGE_ENABLED = ACTION_PREFIX + "FOREGROUND_USAGE_ENABLED";
    public static final String ACTION_FOREGROUND_MONITOR_ENABLED = ACTION_FOREGROUND_USAGE_ENABLED;
    public static final String ACTION_WIDGET_REFRESH = ACTION_PREFIX + "WIDGET_REFRESH";
    public static final String ACTION_WIDGET_UPDATES_RESUME = ACTION_PREFIX + "WIDGET_UPDATES_RESUME";
    public static final String ACTION_WIDGET_UPDATES_PAUSE = ACTION_PREFIX + "WIDGET_UPDATES_PAUSE";
    public static final String ACTION_WIDGET_ALARM = ACTION_PREFIX + "WIDGET_ALARM";
    public static final String ACTION_MONITOR_SERVICE_STARTED = ACTION_PREFIX + "MONITOR_SERVICE_STARTED";
    public static final String ACTION_MONITOR_SERVICE_STOPPED = ACTION_PREFIX + "MONITOR_SERVICE_STOPPED";
    public static final String ACTION_MONITOR_ALARM = ACTION_PREFIX + "MONITOR_ALARM";
    public static final String ACTION_BATTERY_UPDATE = ACTION_PREFIX + "BATTERY_UPDATE";
    public static final String ACTION_SCREEN_ON = ACTION_PREFIX + "SCREEN_ON";
    public static final String ACTION_SCREEN_OFF = ACTION_PREFIX + "SCREEN_OFF";
    /**
     * The start and stop actions carry HOME_START and HOME_STOP suffixes under the same prefix as
     * the others.
     */
    public static final String START_INTENT_ACTION = ACTION_PREFIX + "HOME_START";
    public static final String STOP_INTENT_ACTION = ACTION_PREFIX + "HOME_STOP";

    /**
     * Extra keys are full literal strings, not built from ACTION_PREFIX.
     */
    public static final String EXTRA_PACKAGE_NAME = "nextapp.sp.extra.PACKAGE_NAME";
    public static final String EXTRA_NON_APPLICATION_PACKAGE = "nextapp.sp.extra.NON_APPLICATION_PACKAGE";
    public static final String EXTRA_USER_APP = EXTRA_NON_APPLICATION_PACKAGE;
    public static final String EXTRA_SELECTED_TAB = "nextapp.sp.extra.SELECTED_TAB";
    /**
     * Shares its key with EXTRA_SELECTED_TAB, so one intent holds a single value for both; putting
     * both on one intent keeps only the later one.
     */
    public static final String EXTRA_REQUESTED_VERSION = EXTRA_SELECTED_TAB;
    public static final String EXTRA_FLAGS = "nextapp.sp.extra.FLAGS";
    public static final String EXTRA_RESULT_FLAGS = EXTRA_FLAGS;
    public static final String EXTRA_EVENT_TYPE = "nextapp.sp.extra.EVENT_TYPE";
    public static final String EXTRA_TIME_RANGE = "nextapp.sp.extra.TIME_RANGE";
    public static final String EXTRA_TARGET_INFO = EXTRA_TIME_RANGE;
    public static final String EXTRA_NAME = "nextapp.sp.extra.NAME";
    public static final String EXTRA_ARCHIVE_PATH = EXTRA_NAME;
    public static final String EXTRA_SCREEN = "nextapp.sp.extra.SCREEN";
    public static final String EXTRA_NAVIGATION_TARGET = EXTRA_SCREEN;
    public static final String EXTRA_ORIGIN = "nextapp.sp.extra.ORIGIN";
    public static final String EXTRA_SOURCE = EXTRA_ORIGIN;

    /** Label of this app's own process in the process lists. */
    public static final String SELF_LABEL = "nextapp.sp";
    /**
     * The same string as SELF_LABEL.
     */
    public static final String PROCESS_NAME = SELF_LABEL;

    /** The tab of the app details screen that a launch asks for. */
    public enum EventType {
        /**
         * Each id is the lower-case string carried in intents; ids must stay distinct because
         * fromName returns the first constant whose id matches.
         */
        INFO("info"), STATUS("status"), HISTORY("history"), PERMISSIONS("permissions"), SERVICES("services");

        public final String id;

        EventType(String id) {
            this.id = id;
        }

        /**
         * Matches on id, not on the enum name and with exact case: "history" gives HISTORY, while
         * "HISTORY" and null both give null.
         */
        public static EventType fromName(String name) {
            for (EventType type : values()) {
                if (type.id.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public static class Source {
        /**
         * The very constant EventType.HISTORY under a second name, so comparisons with == hold.
         */
        public static final EventType HISTORY = EventType.HISTORY;
    }

    /** Called before a shell starts; nothing needs preparing. */
    public static void ensureInitialized() {
    }

    /** Called before a pooled shell is handed out; nothing needs checking. */
    public static void checkState() {
    }

    /** Called before the history database opens; nothing needs preparing. */
    public static void init() {
    }

    /** Called before the history screens load; nothing needs preparing. */
    public static void initialize() {
    }

    /** Shows the help text of a screen, from the string resource "help_" + topic in lower case. */
    public static void showHelp(Activity activity, String topic) {
        // The topic is lower-cased to form the resource name, e.g. "Processes" looks up
        // help_processes; getIdentifier gives 0 when no such string exists, and topic must not be
        // null.
        int id = activity.getResources().getIdentifier("help_" + topic.toLowerCase(), "string", activity.getPackageName());
        // With no help text found, the dialog shows help_none instead; the OK button has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(id == 0 ? activity.getString(R.string.help_none) : activity.getString(id))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Records a use of a screen in the log. */
    public static void logEvent(Context context, String event) {
        // Writes only the event name, at info level under LOG_TAG.
        Log.i(LOG_TAG, "Event: " + event);
    }
}
