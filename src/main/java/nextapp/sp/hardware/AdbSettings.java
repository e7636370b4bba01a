/*
 * Reports whether adb debugging is turned on by reading the global ADB_ENABLED setting, which is
 * read only on API 17 or later. Older releases always report false.
 */
package nextapp.sp.hardware;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;

import nextapp.sp.util.DeviceFeatures;

public final class AdbSettings {
    public static boolean isApi17OrLater() {
        return DeviceFeatures.sdkVersion >= 17;
    }

    public static boolean isAdbEnabled(Context context) {
        if (DeviceFeatures.sdkVersion < 17) {
            return false;
        }

        return readAdbEnabledSetting(context);
    }

    @TargetApi(17)
    public static boolean readAdbEnabledSetting(Context context) {
        // A missing setting reads as the default 0, so it counts as disabled.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }
}
