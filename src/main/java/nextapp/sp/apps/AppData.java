/*
 * Builds a fixed snapshot of one package from PackageManager data: label, flags, sizes, times,
 * requested permissions, services and requested hardware features. The private constructor,
 * reached through create, does all the lookups at once. A null packagePath means an installed
 * package. A non-null path names an archive file, whose modification time is used and whose
 * permissions are not checked for grant state. The platform signature is fetched once into a
 * shared static cache, which isSignedBySystem compares against, and instances compare by label
 * with the package name as fallback.
 */
package nextapp.sp.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.util.FileUtils;
import nextapp.sp.util.Util;

public class AppData implements Comparable, AppEntry {
    /**
     * One requested permission with its grant state, display label and permission group; label and
     * group stay null when the package manager does not know the permission.
     */
    public static class PermissionEntry {
        public final String name;
        
        public final boolean granted;
        
        public final CharSequence label;
        
        public final String group;
        
        /**
         * When validateGranted is false the permission is recorded as granted without asking the
         * package manager.
         */
        private PermissionEntry(PackageManager pm, String packageName, String permission, boolean validateGranted) {
            this.name = permission;
            if (validateGranted) {
                granted = pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
            } else {
                granted = true;
            }
            
            CharSequence l = null;
            String g = null;
            // A NameNotFoundException leaves label and group null instead of failing the whole
            // entry.
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                l = info.loadLabel(pm);
                if (l != null) {
                    String s = String.valueOf(l);
                    // Only multi-word labels get their first letter upper-cased, e.g. "read your
                    // contacts" becomes "Read your contacts" while "camera" is left as is; the
                    // space test also keeps charAt(0) away from an empty string.
                    if(s.indexOf(' ') != -1) {
                        char firstChar = s.charAt(0);
                        if (Character.isLowerCase(firstChar)) {
                            s = Character.toUpperCase(firstChar) + s.substring(1);
                            l = s;
                        }
                    }
                }
                g = info.group;
            } catch (PackageManager.NameNotFoundException nnfe) {
            }
            label = l;
            group = g;
        }
    }
    
    /**
     * Orders services by simple class name, then by package qualifier, treating null parts as
     * empty strings; e.g. "com.b.Alpha" sorts before "com.a.Sync" because "Alpha" < "Sync", and
     * "com.a.Sync" sorts before "com.b.Sync" on the qualifier.
     */
    public static class ServiceComparator implements Comparator {
        private static String nullToEmpty(String string) {
            return string == null ? "" : string;
        }
        
        public int compareServices(ServiceInfo one, ServiceInfo two) {
            if (one == two) return 0;
            
            String s1 = nullToEmpty(one.getSimpleName());
            String s2 = nullToEmpty(two.getSimpleName());
            String q1 = nullToEmpty(one.getQualifier());
            String q2 = nullToEmpty(two.getQualifier());
            
            if (s1.equals(s2)) {
                if (q1.equals(q2)) {
                    return 0;
                }
                return q1.compareTo(q2);
            } else {
                return s1.compareTo(s2);
            }
        }
        
        public int compare(Object o1, Object o2) {
            return compareServices((ServiceInfo) o1, (ServiceInfo) o2);
        }
    }
    
    /**
     * Holds a service name, its effective enabled state and a label that is null when it matched
     * the app's own label; the name is split into simple name and qualifier on first request.
     */
    public static class ServiceInfo {
        private boolean parsed;
        private String simpleName;
        private String qualifier;
        
        public final String name;
        public final boolean enabled;
        public final String label;

        private ServiceInfo(String name, boolean enabled, String label) {
            this.name = name;
            this.enabled = enabled;
            this.label = label;
        }
        
        /**
         * Splits at the last dot, so "com.x.SyncService" gives simple name "SyncService" and
         * qualifier "com.x". A name with no dot keeps a null qualifier, and a null name leaves
         * both parts null. The parsed flag stops the split from being repeated.
         */
        private void parseName() {
            if (name != null) {
                int x = name.lastIndexOf('.');
                if (x == -1) {
                    simpleName = name;
                } else {
                    simpleName = name.substring(x + 1);
                    qualifier = name.substring(0, x);
                }
            }
            parsed = true;
        }
        
        public String getSimpleName() {
            if (!parsed) parseName();
            return simpleName;
        }
        
        public String getQualifier() {
            if (!parsed) parseName();
            return qualifier;
        }
    }
    
    /**
     * Character form of the "android" package's first signature, or "[unknown]" when it cannot be
     * read; guarded by systemSignatureLock.
     */
    private static String systemSignature;
    
    private static final Object systemSignatureLock = new Object();
    
    private static String getSystemSignature(PackageManager pm) {
        synchronized (systemSignatureLock) {
            // The value is computed once per process; after a failure the "[unknown]" marker is
            // cached as well, so later calls do not retry.
            if (systemSignature == null) {
                try {
                    PackageInfo androidPackage = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
                    if ((androidPackage.signatures == null) || androidPackage.signatures.length == 0 || androidPackage.signatures[0] == null) {
                        Log.d(AppConstants.LOG_TAG, "Unable to find system signature of Android Package");
                        systemSignature = "[unknown]";
                    } else {
                        systemSignature = androidPackage.signatures[0].toCharsString();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(AppConstants.LOG_TAG, "Unable to find system signature of Android Package");
                    systemSignature = "[unknown]";
                }
            }
            
            return systemSignature;
        }
    }

    public final int uid;
    
    public final long apkSize;
    
    public final long dexSize;
    
    public final String packageName;
    
    public final String label;
    
    public final String sourceDir;
    
    public final String dataDir;
    
    public final boolean systemFlag;
    
    public final boolean systemApp;
    
    public final boolean enabled;
    
    public final int targetSdkVersion;
    
    public final String sharedUserId;
    
    public final int versionCode;
    
    public final String versionName;
    
    public final long installTime;
    
    public final long lastModified;
    
    public final String glEsVersion;
    
    public final String[] featureNames;
    
    public final Collection<String> requiredFeatures;
    
    public final PermissionEntry[] permissions;
    
    public final ServiceInfo[] services;
    
    /**
     * Both start at -1 until the package-private setters store a value.
     */
    private long cachedSize = -1;
    
    private long cachedDataSize = -1;
    
    private AppData(PackageManager pm, PackageInfo packageInfo, String packagePath) {
        ApplicationInfo ai = packageInfo.applicationInfo;
        
        CharSequence l = ai.loadLabel(pm);
        label = l == null ? null : String.valueOf(l);
        
        uid = ai.uid;
        sourceDir = ai.sourceDir;
        packageName = ai.packageName;
        dataDir = ai.dataDir;
        systemFlag = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        // A flagged system app counts as a system app only if its first signature also matches the
        // platform's, e.g. a package carrying FLAG_SYSTEM but signed with another key gives false.
        systemApp = systemFlag && isSignedBySystem(pm, packageInfo);
        
        enabled = ai.enabled;
        sharedUserId = packageInfo.sharedUserId;
        targetSdkVersion = ai.targetSdkVersion;
        
        versionCode = packageInfo.versionCode;
        versionName = packageInfo.versionName;
        
        apkSize = FileUtils.computeSize(ai.sourceDir);
        // The dex size is measured at the dalvik-cache location that getDexPath derives from the
        // APK path.
        dexSize = FileUtils.computeSize(getDexPath(ai.sourceDir));
        // For an archive file the file's own modification time is used (0 if the file is gone);
        // for an installed package the last update time comes from PackageTimes.
        if (packagePath == null) {
            lastModified = PackageTimes.getLastUpdateTime(packageInfo);
        } else {
            File file = new File(packagePath);
            lastModified = file.exists() ? file.lastModified() : 0;
        }
        installTime = PackageTimes.getFirstInstallTime(packageInfo);
        
        if (packageInfo.requestedPermissions == null) {
            permissions = new PermissionEntry[0];   
        } else {
            String[] rawPermissions = packageInfo.requestedPermissions;
            permissions = new PermissionEntry[rawPermissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // Grant state is only checked for installed packages (packagePath null); every
                // permission of an archive is marked granted.
                permissions[i] = new PermissionEntry(pm, packageName, rawPermissions[i], packagePath == null);
            }
        }
        
        ServiceInfo[] si;
        if (packageInfo.services == null) {
            si = new ServiceInfo[0];
        } else {
            si = new ServiceInfo[packageInfo.services.length];
            try {
                for (int i = 0; i < packageInfo.services.length; i++) {
                    CharSequence sl = packageInfo.services[i].loadLabel(pm);
                    // A service label identical to the app label adds nothing and is dropped to
                    // null.
                    sl = Util.equalsNullSafe(sl, label) ? null : sl;
                    
                    int componentEnabled = pm.getComponentEnabledSetting(new ComponentName(packageName, packageInfo.services[i].name));
                    boolean serviceEnabled;
                    // An explicit enabled or disabled setting overrides the manifest; the default
                    // state and any unrecognised value fall back to the manifest's enabled flag.
                    switch (componentEnabled) {
                    case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                        serviceEnabled = packageInfo.services[i].enabled;
                        break;
                    case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                        serviceEnabled = true;
                        break;
                    case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                        serviceEnabled = false;
                        break;
                    default:
                        serviceEnabled = packageInfo.services[i].enabled;
                        break;
                    }
                    si[i] = new ServiceInfo(packageInfo.services[i].name, serviceEnabled, sl == null ? null : String.valueOf(sl));
                }
                // Sorting happens inside the try, so a RuntimeException from any service lookup or
                // comparison yields an empty array instead of a partial one.
                Arrays.sort(si, new ServiceComparator());
            } catch (RuntimeException e) {
                si = new ServiceInfo[0];
                Log.w(AppConstants.LOG_TAG, "Failed to load services.", e);
            }
        }
        services = si;
        
        String openGl = null;
        String fn[] = null;
        Collection<String> rf = null;
        if (packageInfo.reqFeatures == null) {
            fn = new String[0];
            rf = Collections.emptyList();
        } else {
            List<String> fnl = new ArrayList<String>();
            Collection<String> rfl = new HashSet<String>();
            // Feature entries with a null name carry the OpenGL ES requirement, and if several
            // appear the last one with a version wins. Named features all go into featureNames,
            // but only those flagged FLAG_REQUIRED go into requiredFeatures, where the HashSet
            // drops duplicates.
            for (FeatureInfo featureInfo : packageInfo.reqFeatures) {
                if (featureInfo.name == null) {
                    String v = featureInfo.getGlEsVersion();
                    if (v != null) openGl = v;
                } else {
                    fnl.add(featureInfo.name);
                    if ((featureInfo.flags & FeatureInfo.FLAG_REQUIRED) != 0) {
                        rfl.add(featureInfo.name);
                    }
                }
            }
            
            fn = fnl.toArray(new String[fnl.size()]);
            rf = Collections.unmodifiableCollection(rfl);
        }
        
        glEsVersion = openGl;
        featureNames = fn;
        requiredFeatures = rf;
    }
    
    public static AppData create(PackageManager pm, PackageInfo packageInfo, String packagePath) {
        return new AppData(pm, packageInfo, packagePath);
    }
    
    private static boolean isSignedBySystem(PackageManager pm, PackageInfo packageInfo) {
        String systemSignature = getSystemSignature(pm);

        if ((packageInfo.signatures == null) || packageInfo.signatures.length == 0 || packageInfo.signatures[0] == null) {
            return false;
        }

        return systemSignature.equals(packageInfo.signatures[0].toCharsString());
    }
    
    private static String getDexPath(String appPath) {
        if (appPath == null) {
            return null;
        }
        String s = appPath.startsWith("/") ? appPath.substring(1) : appPath;
        s = s.replace("/", "@") + "@classes.dex";
        return "/data/dalvik-cache/" + s;
    }
    
    /**
     * Compares the label, or the package name where the label is null. Equal objects give 0;
     * distinct objects whose texts match are then ordered by identity hash code instead of
     * returning 0 at once.
     */
    public int compareByLabel(AppData a2) {
        if (this.equals(a2)) {
            return 0;
        }
        String lhs, rhs;
        
        lhs = label == null ? packageName : label;
        rhs = a2.label == null ? a2.packageName : a2.label;
        
        int x = lhs.compareTo(rhs);
        if (x == 0) {
            return Integer.valueOf(System.identityHashCode(this)).compareTo(System.identityHashCode(a2));
        }
        return x;
    }

    @Override
    public Drawable getIcon(Context context) {
        return AppIconLoader.getAppIcon(context, packageName);
    }

    @Override
    public CharSequence getLabel() {
        return label;
    }

    void setCachedDataSize(long cachedDataSize) {
        this.cachedDataSize = cachedDataSize;
    }
    
    public boolean hasPermission(String permission) {
        return requiredFeatures.contains(permission);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    void setCachedSize(long cachedSize) {
        this.cachedSize = cachedSize;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public int compareTo(Object another) {
        return compareByLabel((AppData) another);
    }

    @Override
    public boolean isSystemItem() {
        return false;
    }
    
    /**
     * True when the APK at sourceDir is missing or cannot be read by this process.
     */
    public boolean isUnreadable() {
        File file = new File(sourceDir);
        return !(file.exists() && file.canRead());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppData)) return false;
        
        AppData a2 = (AppData) o;
        return Util.equalsNullSafe(packageName, a2.packageName) && Util.equalsNullSafe(sourceDir, a2.sourceDir);
    }

    /**
     * Apps targeting SDK 23 or later return false at once. For older targets the result is true as
     * soon as one requested permission's group is classed as a runtime group by
     * RuntimePermissions.
     */
    public boolean needsStoragePermission() {
        if (targetSdkVersion >= 23) {
            return false;
        }
        
        for (PermissionEntry permission: permissions) {
            if (RuntimePermissions.isRuntimePermissionGroup(permission.group)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Hashes on package name alone, which stays consistent with equals because equal instances
     * share the package name.
     */
    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        return "AppData[" + packageName + ": " + label;
    }
}
