package nextapp.sp.monitor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

import nextapp.sp.AppConstants;
import nextapp.sp.history.ForegroundTracker;
import nextapp.sp.util.LruMap;

/**
 * Reports each window state change to StateTimer and ForegroundTracker as a package name, with
 * code 1 for an activity or 2 for any other window.
 */
public class AccessibilityMonitorService extends AccessibilityService {

    private static boolean connected;
    /**
     * Set in onCreate and cleared in onDestroy; it does not track whether the service is
     * connected.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Created with 50. It caches the per-component result of the activity check so that repeat
     * windows skip the package manager.
     */
    private final LruMap<ComponentName, Boolean> activityCache = new LruMap<ComponentName, Boolean>(50);

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int type = event.getEventType();
        switch (type) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {

                // In order to determine whether this event represents
                // a new activity, a cache of previous events, keyed
                // by ComponentName, is used.

                CharSequence packageName = event.getPackageName();
                CharSequence className = event.getClassName();
                if ((event.getPackageName() != null) && (event.getClassName() != null)) {
                    ComponentName componentName = new ComponentName(packageName.toString(), className.toString());

                    // See whether we already have recorded this event
                    Boolean cacheResult = activityCache.get(componentName);
                    if (cacheResult == null) {
                        // We have not handled this particular activity, calculate
                        // from package manager information if we have an activity
                        // associated with this component.

                        boolean activity = false;
                        try {
                            ActivityInfo activityInfo = getPackageManager().getActivityInfo(componentName, 0);
                            activity = (activityInfo != null);
                        } catch (PackageManager.NameNotFoundException nnfe) {
                            // Activity does not exist, do nothing...
                        }
                        // Negative results, including unknown components, are cached too, so they
                        // are not looked up again.
                        cacheResult = activity;
                        activityCache.put(componentName, cacheResult);
                    }

                    // We have a cached or calculated value, now use it
                    boolean activity = cacheResult.booleanValue();
                    // MonitorService uses code 3 for screen off, so these codes must stay
                    // distinct.
                    int pid = activity ? 1 : 2;

                    String record = componentName.getPackageName();

                    // Broadcast the event to local recipients
                    StateTimer.broadcastWatchState(this, record, pid);

                    // Dispatch the event to the history recorders
                    ForegroundTracker.startRecord(record, pid);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.ACTION_MONITOR_SERVICE_STARTED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.ACTION_MONITOR_SERVICE_STOPPED));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // Only window state changes are of interest
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // This flag exists only from Jelly Bean on, so older versions keep the default flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);
    }
}
