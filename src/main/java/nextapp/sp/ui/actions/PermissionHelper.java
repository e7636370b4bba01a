package nextapp.sp.ui.actions;

import android.content.pm.PackageManager;

public class PermissionHelper {

    /**
     * True when the permission is among a request's results and was granted.
     */
    public static boolean isPermissionGranted(String permission, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
