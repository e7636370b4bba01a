/*
 * Measures how much storage one package takes, split by where the bytes lie and what they hold.
 * The constructor records the OBB and public data folders on external storage, the base and split
 * APKs, and, only with root, the private data directory. recordUsage classifies each path by
 * prefix and adds the DiskUsage result into a map keyed by location and element. All measuring
 * happens in the constructor, so the getters only read fixed figures from that map.
 */
package nextapp.sp.apps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import nextapp.sp.R;
import nextapp.sp.ApplicationException;
import nextapp.shell.DiskUsage;
import nextapp.shell.ShellType;
import nextapp.sp.util.DeviceFeatures;

public class StorageUsage {
    /**
     * What a measured path holds; labelResId names its display string.
     */
    public enum StorageElement {
        APK(R.string.app_storage_element_apk),
        APK_INSTALL(R.string.app_storage_element_apk_install),
        OBB(R.string.app_storage_element_obb),
        PRIVATE_DATA(R.string.app_storage_element_data_private),
        PUBLIC_DATA(R.string.app_storage_element_data_public);
        
        public final int labelResId;
        
        StorageElement(int labelResId) {
            this.labelResId = labelResId;
        }
    }
    
    /**
     * Broad area a path lies in, chosen from its prefix in recordUsage.
     */
    public enum StorageLocation {
        SYSTEM(R.string.app_storage_location_system),
        DATA(R.string.app_storage_location_data),
        DATA_USER(R.string.app_storage_location_user),
        EXTERNAL(R.string.app_storage_location_external),
        OTHER(R.string.app_storage_location_other);
        
        public final int labelResId;
        
        StorageLocation(int labelResId) {
            this.labelResId = labelResId;
        }
    }
    
    /**
     * Map key pairing location and element; both are enums, so equality compares identities and
     * the hash combines their hash codes.
     */
    private class UsageKey {
        private final StorageLocation location;
        private final StorageElement element;
        
        private UsageKey(StorageLocation location, StorageElement element) {
            this.location = location;
            this.element = element;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsageKey)) return false;
            
            UsageKey k2 = (UsageKey) o;
            return location == k2.location && element == k2.element;
        }
        
        @Override
        public int hashCode() {
            return location.hashCode() ^ element.hashCode();
        }
        
        @Override
        public String toString() {
            return location + ":" + element;
        }
    }
    
    private final Map<UsageKey, Long> usageMap = new HashMap<UsageKey, Long>();
    
    private final Context context;
    
    /**
     * Decides both the shell type used for measuring and whether root-only paths, such as the
     * private data directory, are measured at all.
     */
    private final boolean rootAccess;
    
    private final ShellType shellType;
    
    public StorageUsage(Context context, boolean rootAccess, String packageName) throws ApplicationException {
        this.context = context;
        this.rootAccess = rootAccess;
        this.shellType = rootAccess ? ShellType.ROOT : ShellType.USER;
        
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw ApplicationException.forNotFound(e, packageName);
        }
        
        File externalStorage = Environment.getExternalStorageDirectory();
        // These folders are measured only if they exist; under an external root such as
        // /storage/emulated/0 they are classed as DATA_USER through the /storage/ prefix.
        if (externalStorage != null) {
            File expansion = new File(externalStorage, "Android/obb/" + packageName);
            if (expansion.exists()) {
                recordUsage(StorageElement.OBB, expansion.getAbsolutePath(), false);
            }
            File publicData = new File(externalStorage, "Android/data/" + packageName);
            if (publicData.exists()) {
                recordUsage(StorageElement.PUBLIC_DATA, publicData.getAbsolutePath(), false);
            }
        }
        
        recordUsage(StorageElement.APK, packageInfo.applicationInfo.sourceDir, false);

        // Split APK paths exist from API 21; each one is added into the same APK total as the base
        // APK.
        String[] splitApks = DeviceFeatures.sdkVersion >= 21 ? getSplitSourceDirs(packageInfo.applicationInfo, packageName) : null;
        if (splitApks != null) {
            for (String apk: splitApks) {
                recordUsage(StorageElement.APK, apk, false);
            }
        }
        
        recordUsage(StorageElement.PRIVATE_DATA, packageInfo.applicationInfo.dataDir, true);
    }
    
    /**
     * Null paths, and root-only paths when there is no root, are skipped without error;
     * measurement failures become ApplicationException.
     */
    private void recordUsage(StorageElement element, String path, boolean rootAccessRequired) throws ApplicationException {
        if (path == null) {
            return;
        }
        
        if (!rootAccess && rootAccessRequired) {
            return;
        }
        
        StorageLocation location;
        // Only these three prefixes are tested: "/data/app/com.x-1/base.apk" is DATA,
        // "/storage/emulated/0/Android/data/com.x" is DATA_USER, and anything else such as
        // "/vendor/app/x.apk" falls to OTHER.
        if (path.startsWith("/system/")) {
            location = StorageLocation.SYSTEM;
        } else if (path.startsWith("/data/")) {
            location = StorageLocation.DATA;
        } else if (path.startsWith("/storage/")) {
            location = StorageLocation.DATA_USER;
        } else {
            location = StorageLocation.OTHER;
        }
        
        UsageKey key = new UsageKey(location, element);
        Long usage = usageMap.get(key);
        // Values for the same key accumulate, so several APKs under one location add up to one
        // figure.
        if (usage == null) usage = Long.valueOf(0L);
        
        long more;
        try {
            more = DiskUsage.measure(context, shellType, path);
            usage += more;
        } catch (IOException e) {
            throw ApplicationException.forFailure(e);
        }
        usageMap.put(key, usage);

        // This will only be true if we're reading the standard apk as root, and so we can get more
        // detailed results.
        if (element == StorageElement.APK && rootAccess && path.endsWith(".apk")) {
            String appPath = path.substring(0, path.lastIndexOf('/'));
            try {
                // The APK's folder is measured and the APK's own size subtracted, leaving what the
                // install adds around it; e.g. a 10 MB APK in a folder measuring 14 MB adds 4 MB
                // to APK_INSTALL. A difference of zero or less records nothing.
                more = DiskUsage.measure(context, shellType, appPath) - more;
                if (more > 0) {
                    key = new UsageKey(location, StorageElement.APK_INSTALL);
                    usage = usageMap.get(key);
                    if (usage == null) usage = Long.valueOf(0L);
                    
                    usage += more;
                    usageMap.put(key, usage);
                }
            } catch (IOException e) {
                throw ApplicationException.forFailure(e);
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSplitSourceDirs(ApplicationInfo ai, String packageName) {
        return ai.splitSourceDirs;
    }
    
    /**
     * Merges DATA and DATA_USER into one map, adding the two figures where both hold the same
     * element; e.g. PRIVATE_DATA of 5 in DATA and 2 in DATA_USER gives 7.
     */
    public Map<StorageElement, Long> getDataUsage() {
        Map<StorageElement, Long> map = getUsageByLocation(StorageLocation.DATA);
        Map<StorageElement, Long> dataUser = getUsageByLocation(StorageLocation.DATA_USER);
        for (StorageElement element : dataUser.keySet()) {
            long usage = dataUser.get(element).longValue();
            Long prev = map.get(element);
            if (prev != null) {
                usage += prev.longValue();
            }
            map.put(element, usage);
        }
        
        return map;
    }
    
    /**
     * The TreeMap orders elements by enum declaration order; a location with no records yields an
     * empty map.
     */
    public Map<StorageElement, Long> getUsageByLocation(StorageLocation location) {
        Map<StorageElement, Long> result = new TreeMap<StorageElement, Long>();
        for (UsageKey key: usageMap.keySet()) {
            if (key.location == location) { 
                result.put(key.element, usageMap.get(key));
            }
        }
        return result;
    }
    
    /**
     * Sums every element recorded for the location, giving 0 when nothing was recorded there.
     */
    public long getTotalUsage(StorageLocation location) {
        long size = 0;
        for (UsageKey key: usageMap.keySet()) {
            if (key.location == location) { 
                size += usageMap.get(key).longValue();
            }
        }
        return size; 
    }
}
