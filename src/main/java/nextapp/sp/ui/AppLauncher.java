/*
 * Static helpers that start other screens: an installed package's own launcher entry, the system's
 * app-details settings page for a package, or this app's AppActivity with the package and view
 * options packed as intent extras. The two AppActivity builders fill the same extras, except that
 * startAppActivityWithName also adds a display name.
 */
package nextapp.sp.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.ui.actions.ToastHelper;
import nextapp.sp.ui.app.AppActivity;
import nextapp.sp.util.LongRange;

public final class AppLauncher {
    /**
     * The launch intent is null when the package has no launcher entry, for example a service-only
     * package; that case shows the failure toast and returns false instead of starting anything.
     */
    public static synchronized boolean launchApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        if (launch == null) {
            ToastHelper.showToast(context, R.string.app_open_fail_message);
            return false;
        }

        // The intent can still fail to resolve at start time, for example if the package was
        // removed after the lookup, so that failure gets the same toast and false result.
        try {
            context.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToast(context, R.string.app_open_fail_message);
            return false;
        }

        return true;
    }

    public static void openAppSettings(Context context, String packageName) {
        // No exception is caught here, so a failure to find the settings activity reaches the
        // caller.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }

    public static void startAppActivity(
            Context context,
            String packageName,
            int selectedTab,
            boolean nonApplicationPackageName,
            AppConstants.EventType eventType,
            LongRange time,
            int flags) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(AppConstants.EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(AppConstants.EXTRA_NON_APPLICATION_PACKAGE, nonApplicationPackageName);
        intent.putExtra(AppConstants.EXTRA_SELECTED_TAB, selectedTab);
        intent.putExtra(AppConstants.EXTRA_FLAGS, flags);
        // With no event type the extra is left out entirely, so the receiving activity sees it as
        // absent rather than as a default id.
        if (eventType != null) {
            intent.putExtra(AppConstants.EXTRA_EVENT_TYPE, eventType.id);
        }
        // The time range is stored even when null; startAppActivityDefault always passes null
        // here.
        intent.putExtra(AppConstants.EXTRA_TIME_RANGE, time);
        context.startActivity(intent);
    }

    public static void startAppActivityDefault(
            Context context,
            String packageName,
            int selectedTab,
            boolean nonApplicationPackageName,
            AppConstants.EventType eventType) {
        // Defaults to no time range and flags of 0.
        startAppActivity(
                context,
                packageName,
                selectedTab,
                nonApplicationPackageName,
                eventType,
                null,
                0);
    }

    public static void startAppActivityWithName(
            Context context,
            String packageName,
            String name,
            int selectedTab,
            boolean nonApplicationPackageName,
            AppConstants.EventType eventType,
            LongRange time,
            int flags) {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(AppConstants.EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(AppConstants.EXTRA_NON_APPLICATION_PACKAGE, nonApplicationPackageName);
        intent.putExtra(AppConstants.EXTRA_SELECTED_TAB, selectedTab);
        // This is the only extra that startAppActivity does not also set.
        intent.putExtra(AppConstants.EXTRA_NAME, name);
        intent.putExtra(AppConstants.EXTRA_FLAGS, flags);
        if (eventType != null) {
            intent.putExtra(AppConstants.EXTRA_EVENT_TYPE, eventType.id);
        }
        intent.putExtra(AppConstants.EXTRA_TIME_RANGE, time);
        context.startActivity(intent);
    }

}
