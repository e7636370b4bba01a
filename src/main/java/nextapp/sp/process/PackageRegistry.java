package nextapp.sp.process;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.sp.apps.AppIconLoader;

/**
 * Holds the installed packages read once at construction; later installs and removals are not
 * seen, and the counts stay fixed.
 */
public class PackageRegistry {

    private final PackageManager packageManager;

    private final Context context;

    private final Map<String, String> appLabels;

    private final Map<String, PackageInfo> packageInfos;

    private final Map<Integer, Set<String>> uidPackages;

    private final Map<Integer, String> uidSharedUserIds;
    
    private final Map<String, Integer> sharedUserUids;

    public final int userPackageCount;
    public final int systemPackageCount;
    public final int enabledUserCount;
    public final int enabledSystemCount;
    public final int updatedCount;
    public final int recentInstallCount;

    public PackageRegistry(Context context) {
    	// One timestamp is taken so every package is measured against the same three-day cutoff.
    	long now = System.currentTimeMillis();
    	
        this.context = context;
        this.packageManager = context.getPackageManager();

        int userPackageCount = 0;
        int systemPackageCount = 0;
        int enabledUserCount = 0;
        int enabledSystemCount = 0;
        int updatedCount = 0;
        int recentInstallCount = 0;

        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        this.appLabels = new HashMap<String, String>(packages.size());
        this.packageInfos = new HashMap<String, PackageInfo>(packages.size());
        this.uidPackages = new HashMap<Integer, Set<String>>(packages.size());
        this.uidSharedUserIds = new HashMap<Integer, String>(packages.size());
        // Each of these maps is sized to the package count, since each gets at most one entry per
        // package.
        sharedUserUids = new HashMap<String, Integer>(packages.size());
        

        for (PackageInfo packageInfo : packages) {
        	
        	// Process various counts
        	if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
        		userPackageCount++;
        		if (packageInfo.applicationInfo.enabled) {
        			enabledUserCount++;
        		}
        	} else {
        		systemPackageCount++;
        		if (packageInfo.applicationInfo.enabled) {
        			enabledSystemCount++;
        		}
        	}
        	
            // The window is 3 days = 259,200,000 ms, and future timestamps are excluded. A recent
            // install takes precedence, so a package is never counted both as installed and as
            // updated.
            if (packageInfo.firstInstallTime > now - (24 * 60 * 60 * 1000L * 3) &&
            		packageInfo.firstInstallTime < now) {
                recentInstallCount++;        		
            } else if (packageInfo.lastUpdateTime > now - (24 * 60 * 60 * 1000L * 3) &&
            		packageInfo.lastUpdateTime < now ) {
            	updatedCount++;
            }

            // Setup data structures for app calculation
            packageInfos.put(packageInfo.packageName, packageInfo);
            int uid = packageInfo.applicationInfo.uid;
            // Packages sharing a UID overwrite each other here; the last one read decides the
            // stored value.
            uidSharedUserIds.put(uid, packageInfo.sharedUserId);
            sharedUserUids.put(packageInfo.sharedUserId, uid);

            Set<String> packageNames = uidPackages.get(uid);
            if (packageNames == null) {
                // The first package of a UID is stored as an immutable singleton, since most UIDs
                // hold one package.
                uidPackages.put(uid, Collections.singleton(packageInfo.packageName));
            } else {
                // A set of size 1 is still the immutable singleton, so it must be copied into a
                // HashSet before adding. Larger sets are already HashSets.
                if (packageNames.size() > 1) {
                    packageNames.add(packageInfo.packageName);
                } else {
                    // Use a hash set if we have shared user IDs
                    Set<String> newPackageNames = new HashSet<String>(packageNames);
                    newPackageNames.add(packageInfo.packageName);
                    uidPackages.put(uid, newPackageNames);
                }
            }
        }
        
        this.userPackageCount = userPackageCount;
        this.systemPackageCount = systemPackageCount;
        this.enabledUserCount = enabledUserCount;
        this.enabledSystemCount = enabledSystemCount;
        this.updatedCount = updatedCount;
        this.recentInstallCount = recentInstallCount;
    }

    /**
     * Retrieves a shared user ID for a UID.
     * 
     * @param uid User ID to retrieve Shared User ID for.
     * @return Shared User ID, or null if this is not a shared user ID.
     */
    public String getSharedUserId(int uid) {
        // Also null when the UID is unknown.
        return uidSharedUserIds.get(uid);
    }
    
    /**
     * Determines whether this is a valid package name.
     * 
     * @param packageName
     * @return true if the package is installed.
     */
    public boolean hasPackage(String packageName) {
    	return packageInfos.containsKey(packageName);    	
    }
    
    /**
     * Retrieves the UID for a shared user ID.
     * 
     * @param packageName Shared user ID to retrieve UID for.
     * @return UID, or -1 if none found.
     */
    public int getUid(String packageName) {
    	// The name is looked up as a shared user ID, not as a package name.
    	Integer i = sharedUserUids.get(packageName);
    	if (i == null) {
    		return -1;
    	} else {
    		return i.intValue();
    	}
    }

    /**
     * Retrieves all of the package names associated with a UID.
     * 
     * @param uid UID to retrieve package names for.
     * @return Set of package names.
     */
    public Set<String> getPackageNames(int uid) {
        // Returns null for an unknown UID. A set holding one package can't be modified.
        return uidPackages.get(uid);
    }

    /**
     * Retrieves the number of packages installed for a UID.
     * 
     * @param uid UID to determine package count for.
     * @return Number of packages installed for UID.
     */
    public int getPackageCount(int uid) {
        Set<String> pc = uidPackages.get(uid);
        if (pc == null) {
            return 0;
        }
        return pc.size();
    }

    /**
     * Retrieves the Shared User ID of a given package name.
     * 
     * @param packageName
     * @return Shared User ID, or null if the package is unknown or has none.
     */
    public String getSharedUserIdOf(String packageName) {
        PackageInfo pi = packageInfos.get(packageName);
        if (pi == null) {
            return null;
        }
        return pi.sharedUserId;
    }

    /**
     * Labels are looked up lazily and cached. An unknown package returns null and nothing is
     * cached for it.
     */
    public String getAppLabel(String packageName) {
        PackageInfo pi = packageInfos.get(packageName);
        if (pi == null) {
            return null;
        }

        String label = appLabels.get(packageName);
        if (label == null) {
            // String.valueOf turns the CharSequence label into a String.
            label = String.valueOf(packageManager.getApplicationLabel(pi.applicationInfo));
            appLabels.put(packageName, label);
        }
        return label;
    }

    public Drawable getAppIcon(String packageName) {
        return AppIconLoader.getAppIcon(context, packageName);
    }

    /**
     * Unknown packages are reported as system packages.
     */
    public boolean isSystemPackage(String packageName) {
        PackageInfo pi = packageInfos.get(packageName);
        if (pi == null) {
            return true;
        }
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Resolves a package name if it is a package-like string. If the package
     * name does not seem to be a package or the package is unknown, the result
     * is null.
     * 
     * @param packageName
     * @return Package name, or null if not known to be a valid package.
     */
    public String resolvePackageName(String packageName) {
        // packageName must not be null. A process suffix is dropped first, so
        // "com.example.app:remote" becomes "com.example.app".
        int index = packageName.indexOf(':');
        if (index != -1) {
            packageName = packageName.substring(0, index);
        }

        String narrowed = null;
        if (packageInfos.containsKey(packageName)) {
            narrowed = packageName;
        }

        // Check for a package name one level up.
        if (narrowed == null) {
            // Only one level is tried: "com.example.app.service" narrows to "com.example.app" only
            // if that package is installed.
            int lastIndex = packageName.lastIndexOf('.');
            if (lastIndex != -1) {
                String testPackageName = packageName.substring(0, lastIndex);
                if (packageInfos.containsKey(testPackageName)) {
                    narrowed = testPackageName;
                }
            }
        }

        return narrowed;
    }
}
