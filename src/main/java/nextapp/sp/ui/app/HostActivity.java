/*
 * Lets the fragments read the shown package's state from their activity. AppActivity implements
 * it, and the fragments cast their attached context to it; the action string is built from the
 * app's prefix.
 */
package nextapp.sp.ui.app;

import android.content.pm.PackageInfo;

import nextapp.sp.AppConstants;
import nextapp.sp.apps.AppData;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.util.LongRange;

interface HostActivity {
    String ACTION_APP_STATE_CHANGED = AppConstants.ACTION_PREFIX + "APP_STATE_CHANGED";

    String getAppPackageName();

    boolean isUserApp();

    ProcessKey getProcessKey();

    long getStorageSize();

    PackageInfo getPackageInfo();

    AppData getAppEntry();

    String getArchivePath();

    LongRange getTargetInfo();

    String getLabel();

    int getRequestedVersion();

    boolean isInstalled();
}
