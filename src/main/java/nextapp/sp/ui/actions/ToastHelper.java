/*
 * Shows one toast at a time among those shown here. showToast cancels the previous toast before
 * showing the new one, and cancelToast dismisses and forgets the current one. Every read and write
 * of currentToast is synchronized on the class; the static synchronized overload locks that same
 * class object.
 */
package nextapp.sp.ui.actions;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
    private static Toast currentToast;

    public static void cancelToast() {
        synchronized (ToastHelper.class) {
            if (currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
        }
    }

    public static synchronized void showToast(Context context, int messageId) {
        showToast(context, context.getString(messageId));
    }

    public static void showToast(Context context, String text) {
        synchronized (ToastHelper.class) {
            cancelToast();
            Toast t = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            t.show();
            currentToast = t;
        }
    }
}
