/*
 * Reports whether the app holds the usage statistics app operation; below SDK 21 the answer is
 * always false.
 */
package nextapp.sp.history;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import nextapp.sp.util.DeviceFeatures;

public final class UsageAccess {

    public static boolean hasUsageAccess(Context context) {
        if (DeviceFeatures.sdkVersion < 21) {
            return false;
        }

        return checkUsageStatsOp(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean checkUsageStatsOp(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing, and any mode other than MODE_ALLOWED,
        // including the default mode, counts as no access.
        int i = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        return i == AppOpsManager.MODE_ALLOWED;
    }
}
