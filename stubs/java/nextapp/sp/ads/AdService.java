package nextapp.sp.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * STAND-IN for the ad network, which these hosts lack: consent needs no asking and no ad is ever
 * served.
 */
public class AdService {

    public static void requestConsent(Activity activity) {
    }

    /** The view of a loaded ad, or null when none is served: this stand-in serves none. */
    public static View loadAd(Context context) {
        return null;
    }
}
