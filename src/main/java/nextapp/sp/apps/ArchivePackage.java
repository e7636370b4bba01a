/*
 * Reads package name, label and version from an APK file on disk instead of from the installed
 * package list, and builds no instance when the file cannot be parsed as a package.
 */
package nextapp.sp.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Stores info about an archive package.
 */
public class ArchivePackage {
    
    public class ArchiveNotFoundException extends Exception {}
    
    public final CharSequence label;
    
    public final String path;

    public final String packageName;
    
    public final int versionCode;
    
    public final String versionName;
    
    ArchivePackage(PackageManager packageManager, String path) throws ArchiveNotFoundException {
        this.path = path;
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);   
        // getPackageArchiveInfo returns null for a missing or unparseable file, which is reported
        // as ArchiveNotFoundException.
        if (packageInfo == null) {
            throw new ArchiveNotFoundException();
        }
        packageName = packageInfo.packageName;
        label = packageInfo.applicationInfo.loadLabel(packageManager);
        versionCode = packageInfo.versionCode;
        versionName = packageInfo.versionName;
    }
}
