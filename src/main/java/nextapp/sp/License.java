package nextapp.sp;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * The app's licence and feature levels. The purchase side always answers unlicensed: no key or
 * setting turns it on. The feature side follows the device: what /proc the app can read, the root
 * preference and the permissions that setup grants.
 */
public class License {

    public enum ProcessDataScope {
        OVERALL_DATA, APP_PROCESS_DATA, ALL_PROCESS_DATA
    }

    public enum Feature {
        APP_PROCESS_DATA
    }

    public static class Level {
        public final boolean available;
        public final boolean level;
        public final boolean trial;
        public final boolean root;

        private Level(boolean available, boolean root) {
            this.available = available;
            this.level = available;
            this.trial = false;
            this.root = root;
        }
    }

    public static class Status {
        public final boolean enabled;

        private Status(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class LicenseStatus {
        public final boolean valid = false;
    }

    private static final String[] ELEVATED_PERMISSIONS = {
            "android.permission.DUMP",
            "android.permission.PACKAGE_USAGE_STATS",
            "android.permission.INTERACT_ACROSS_USERS"
    };

    public static LicenseStatus getLicenseStatus(Context context) {
        return new LicenseStatus();
    }

    public static boolean isLicensed(Context context) {
        return false;
    }

    public static String getLicenseSource() {
        return "none";
    }

    public static Level getFeatureLevel(Context context, ProcessDataScope scope) {
        boolean root = AppPreferences.from(context).isRootEnabled();
        boolean available;
        switch (scope) {
            case OVERALL_DATA:
                available = root || new File("/proc/stat").canRead();
                break;
            default:
                // Other apps' /proc entries are hidden from apps from Android N on.
                available = root || hasElevatedPermissions(context) || new File("/proc/1/stat").canRead();
                break;
        }
        return new Level(available, root);
    }

    public static Status getStatus(Context context, Feature feature) {
        return new Status(getFeatureLevel(context, ProcessDataScope.APP_PROCESS_DATA).available);
    }

    /** True when dumpsys batterystats can be read: the DUMP permission or root. */
    public static boolean canReadProcessStats(Context context) {
        return AppPreferences.from(context).isRootEnabled() || isGranted(context, ELEVATED_PERMISSIONS[0]);
    }

    public static boolean hasElevatedPermissions(Context context) {
        for (String permission : ELEVATED_PERMISSIONS) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
