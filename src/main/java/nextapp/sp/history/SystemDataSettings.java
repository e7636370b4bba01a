/*
 * Captures which kinds of history data are available, from license, device and preference checks,
 * when the object is constructed; the values do not change afterwards.
 */
package nextapp.sp.history;

import android.content.Context;

import nextapp.sp.AppPreferences;
import nextapp.sp.License;
import nextapp.sp.monitor.AccessibilityMonitorService;
import nextapp.sp.util.DeviceFeatures;

public class SystemDataSettings {
    public final boolean dataCollectionEnabled;
    public final boolean accessibilityActive;
    public final boolean overallDataEnabled;
    public final boolean appProcessDataEnabled;
    public final boolean cpuTimeEnabled;

    public SystemDataSettings(Context context, AppPreferences ap) {
        dataCollectionEnabled = License.canReadProcessStats(context);
        overallDataEnabled = License.getFeatureLevel(context, License.ProcessDataScope.OVERALL_DATA).available;
        // Each level needs the one before it: app data needs overall data, and CPU time needs app
        // data plus either an SDK below 23 or root enabled.
        appProcessDataEnabled = overallDataEnabled && License.getFeatureLevel(context, License.ProcessDataScope.APP_PROCESS_DATA).available;
        cpuTimeEnabled = appProcessDataEnabled && (DeviceFeatures.sdkVersion < 23 || ap.isRootEnabled());

        accessibilityActive = AccessibilityMonitorService.isRunning();
    }
}
