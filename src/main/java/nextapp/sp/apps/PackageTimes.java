/*
 * Reads a package's first-install and last-update times through reflection, so the class also
 * loads where PackageInfo lacks those fields. A static block looks the fields up once, on SDK
 * version 9 or higher. Each getter returns 0 when its field is absent or reading it fails.
 */
package nextapp.sp.apps;

import android.content.pm.PackageInfo;
import android.util.Log;

import java.lang.reflect.Field;

import nextapp.sp.AppConstants;
import nextapp.sp.util.DeviceFeatures;

@SuppressWarnings("unused")
public final class PackageTimes {

    private static final Field firstInstallTimeField;
    private static final Field lastUpdateTimeField;
    
    static {
        // These stay null below SDK 9 or when a lookup throws, and a null field makes its getter
        // return 0.
        Field f1 = null;
        Field f2 = null;
        if (DeviceFeatures.sdkVersion >= 9) {
            try {
                Class<?> packageInfoClass = PackageInfo.class;
                f1 = packageInfoClass.getField("firstInstallTime");
                f2 = packageInfoClass.getField("lastUpdateTime");
            } catch (NoSuchFieldException nsfe) {
                Log.e(AppConstants.LOG_TAG, "Reflection error.", nsfe);
            }
        }
        
        firstInstallTimeField = f1;
        lastUpdateTimeField = f2;
    }
    
    public static long getFirstInstallTime(PackageInfo packageInfo) {
        if (firstInstallTimeField == null) return 0L;
        try {
            // Field.get boxes the long field into a Long. packageInfo must be non-null: a null
            // instance throws NullPointerException, which is not caught here.
            Long time = (Long) firstInstallTimeField.get(packageInfo);
            return time.longValue();
        } catch (IllegalArgumentException iae) {
            Log.e(AppConstants.LOG_TAG, "Reflection error.", iae);
        } catch (IllegalAccessException iae) {
            Log.e(AppConstants.LOG_TAG, "Reflection error.", iae);
        }
        return 0L;
    }

    public static long getLastUpdateTime(PackageInfo packageInfo) {
        if (lastUpdateTimeField == null) return 0L;
        try {
            Long time = (Long) lastUpdateTimeField.get(packageInfo);
            return time.longValue();
        } catch (IllegalArgumentException iae) {
            Log.e(AppConstants.LOG_TAG, "Reflection error.", iae);
        } catch (IllegalAccessException iae) {
            Log.e(AppConstants.LOG_TAG, "Reflection error.", iae);
        }
        return 0L;
    }
}
