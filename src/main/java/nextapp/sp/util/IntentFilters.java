/*
 * Builds one IntentFilter holding every given action string, added in argument order.
 */
package nextapp.sp.util;

import android.content.IntentFilter;

public final class IntentFilters {
    public static IntentFilter createIntentFilter(final String... actions) {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }
}
