package nextapp.sp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class DeviceFeatures {
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Ice Cream Sandwich or newer.  API 14.
     */
    public static final boolean atLeastIcs = sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Honeycomb or newer.  API 11.
     */
    public static final boolean atLeastHoneycomb = sdkVersion >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * KitKat or KitKat Watch.  API 19 to 20.
     */
    public static final boolean isKitKat =
            sdkVersion >= Build.VERSION_CODES.KITKAT &&
                    sdkVersion <= Build.VERSION_CODES.KITKAT_WATCH;

    public static final boolean atLeastLollipop = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * True on API 19 and every later level: isKitKat covers 19 to 20 and atLeastLollipop covers 21
     * and up.
     */
    public static final boolean isKitKatOrLollipop = atLeastLollipop | isKitKat;

    public static final boolean hasLollipopApi = sdkVersion >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * If we can query telephony information or not.
     */
    private static Boolean telephonyCache = null;

    /**
     * The first answer is cached for all later calls, whichever context they pass. The feature
     * check runs first, so the connectivity service is only consulted when that feature is absent.
     */
    public static boolean hasTelephony(final Context context) {
        if (telephonyCache == null) {

            // First see if the device has a telephony feature
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                telephonyCache = true;
            } else {

                // Otherwise, see if there is a NetworkInfo for mobile networks.
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A device without the telephony feature still counts as having telephony if the
                // system reports a mobile network type.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_MOBILE);
                telephonyCache = networkInfo != null;
            }
        }
        return telephonyCache;
    }
}
