/*
 * Common view of an app list item (icon, label, package, version, system and enabled flags),
 * implemented by AppData, NamedEntry and PackageEntry.
 */
package nextapp.sp.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface AppEntry {
    public Drawable getIcon(Context context);
    
    public CharSequence getLabel();
    public String getPackageName();
    public int getVersionCode();
    public boolean isSystemItem();
    public boolean isEnabled();
}
