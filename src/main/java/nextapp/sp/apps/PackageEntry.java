/*
 * Minimal app entry holding just a package name: its icon comes from AppIconLoader, its label is
 * null, its version code is 0, and it counts as an enabled non-system item.
 */
package nextapp.sp.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PackageEntry implements AppEntry {

    private final String packageName;
    
    public PackageEntry(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Drawable getIcon(Context context) {
        return AppIconLoader.getAppIcon(context, packageName);
    }

    @Override
    public CharSequence getLabel() {
        return null;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public int getVersionCode() {
        return 0;
    }

    @Override
    public boolean isSystemItem() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
