/*
 * Discovers the device's storage roots by trying a chain of detection strategies, then adding
 * further writable mounts from the mount table. The constructor first registers the primary
 * volumes from the first strategy that succeeds: per-volume app directories on API 19 and up, then
 * several fixed card paths, and finally the plain external storage directory. It then appends USB
 * volumes and other qualifying mounts, deduplicating by path, and builds a child-to-parent map by
 * path prefix. Instances are shared through a class-locked singleton that reinitialize replaces.
 */
package nextapp.sp.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nextapp.sp.hardware.PlatformInfo;
import nextapp.sp.storage.StorageRoot.ConsumptionType;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.FileUtils;

public class StorageRoots {

    /**
     * Lower-case filesystem type names whose mounts are never listed as roots.
     */
    private static final Collection<String> virtualFilesystems;
    /**
     * Lower-case mount directory names that are listed without a display name.
     */
    private static final Collection<String> knownExternalNames;
    /**
     * Result of Environment.isExternalStorageRemovable, or null when the method could not be found
     * or called; null must be read as unknown.
     */
    private static final Boolean externalStorageRemovable;

    static {
        Boolean exsr;
        try {
            // Looked up reflectively so the class still loads where the method does not exist;
            // each caught failure leaves the value null.
            Method method = Environment.class.getMethod("isExternalStorageRemovable");
            exsr = (Boolean) method.invoke(null);
        } catch(IllegalArgumentException e) {
            exsr = null;
        } catch(SecurityException e) {
            exsr = null;
        } catch(NoSuchMethodException e) {
            exsr = null;
        } catch(IllegalAccessException e) {
            exsr = null;
        } catch(InvocationTargetException e) {
            exsr = null;
        }
        externalStorageRemovable = exsr;

        Set<String> set = new HashSet<String>();
        set.add("extsdcard");
        set.add("sdcard1");
        knownExternalNames = Collections.unmodifiableCollection(set);

        Set<String> set2 = new HashSet<String>();
        set2.add("tmpfs");
        set2.add("j4fs");
        virtualFilesystems = Collections.unmodifiableCollection(set2);
    }

    // The system root, which is always defined.
    private final StorageRoot systemRoot = new StorageRoot(null, ConsumptionType.SYSTEM_ROOT, "/");

    /**
     * Discovered roots in discovery order, without the system root.
     */
    private final StorageRoot[] roots;
    /**
     * Same roots as the roots array, followed by the system root as the last element.
     */
    private final StorageRoot[] allRoots;

    /**
     * Maps a root to another root whose path is a prefix of its own.
     */
    private final Map<StorageRoot, StorageRoot> parentRoots;

    /**
     * First discovered root; rootsList is never empty at that point because every registration
     * branch and the final fallback add at least one root, so this is never the system root.
     */
    private final StorageRoot primaryRoot;

    private static StorageRoots instance = null;


    @SuppressLint("SdCardPath")
    private StorageRoots(Context context) {
        // The mount table must be initialized before getInstance is called on it below.
        MountTable.initialize();

        // Collect roots in a list, and we'll convert to array when we've got the list.
        // We'll also use a treeSet here to give us a natural sorting of the
        // mounts.
        List<StorageRoot> rootsList = new ArrayList<StorageRoot>();
        // Requires MountEntry to be comparable; iterating this sorted copy fixes the order in
        // which USB and extra roots are appended.
        Set<MountTable.MountEntry> mountTable = new TreeSet<MountTable.MountEntry>(MountTable.getInstance().getMounts());
        Set<String> skipPaths = new HashSet<String>();

        boolean primaryRootRegistered = false;
        // Only API 19 and up offers per-volume app directories through getExternalFilesDirs.
        if (DeviceFeatures.sdkVersion >= 19) {
            // If the system supports it, we can determine the primary external storage volumes
            File virtualMedia[] = getExternalFilesDirs(context);

            if (virtualMedia != null) {

                // A linked set keeps the order in which the volumes were reported and drops duplicates.
                Set<String> storageSet = new LinkedHashSet<String>();
                String externalMediaBase = Environment.getExternalStorageDirectory().getAbsolutePath();
                String packageName = context.getPackageName();
                String androidData = "/android/data/" + packageName;

                for (File virtualMediaElement : virtualMedia) {
                    // A null element stands for a volume that is not available and yields no root.
                    if (virtualMediaElement == null) continue;
                    String fullPath = virtualMediaElement.getAbsolutePath();
                    // Searches the lower-cased path but cuts the original, so case is kept: for
                    // package p, "/storage/emulated/0/Android/data/p/files" becomes
                    // "/storage/emulated/0".
                    int idx = fullPath.toLowerCase().indexOf(androidData);
                    // Paths without the app data segment give no volume root and are dropped.
                    if (idx == -1) continue;
                    fullPath = fullPath.substring(0, idx);
                    storageSet.add(fullPath);
                }

                // A single distinct volume is not enough to register; detection then falls through
                // to the fixed-path strategies below.
                if (storageSet.size() > 1) {
                    // normalize the external media base
                    if (externalMediaBase.endsWith("/")) {
                        // The cut volume paths carry no trailing slash, so the base must lose its
                        // own for equals to match, e.g. "/storage/emulated/0/" becomes
                        // "/storage/emulated/0".
                        externalMediaBase = externalMediaBase.substring(0, externalMediaBase.length() - 1);
                    }

                    for (String path : storageSet) {
                        // The volume equal to the primary external storage directory is the
                        // internal one; every other reported volume is external.
                        StorageRoot.ConsumptionType mediaType = externalMediaBase.equals(path) ? StorageRoot.ConsumptionType.USER_INTERNAL : StorageRoot.ConsumptionType.USER_EXTERNAL;
                        StorageRoot mediaRoot = new StorageRoot(null, mediaType, path);
                        rootsList.add(mediaRoot);
                    }
                    primaryRootRegistered = true;
                }
            }
        }

        if (!primaryRootRegistered) {

            //  Does this device have the notion of distinct internal / external
            //  storage, as opposed to unified storage?
            File emmc = new File("/mnt/emmc");
            // The directory must exist and be both readable and writable to count.
            if (emmc.exists() && emmc.canRead() && emmc.canWrite()) {
                StorageRoot mainExternal;
                StorageRoot internalDistinct;

                // Only an explicit false swaps the roles; true or an unknown null value takes the
                // else branch.
                if (externalStorageRemovable != null && !externalStorageRemovable) {

                    // Primary external storage is not removable, so /mnt/emmc is treated as the external volume.
                    mainExternal = new StorageRoot(null, ConsumptionType.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
                    internalDistinct = new StorageRoot(null, ConsumptionType.USER_EXTERNAL, emmc.getAbsolutePath());
                } else {
                    // With removable or unknown primary storage, /mnt/emmc becomes the internal
                    // volume and the external storage directory the external one.
                    mainExternal = new StorageRoot(null, ConsumptionType.USER_INTERNAL, emmc.getAbsolutePath());
                    internalDistinct = new StorageRoot(null, ConsumptionType.USER_EXTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                rootsList.add(mainExternal);
                rootsList.add(internalDistinct);
                primaryRootRegistered = true;
            }
        }

        if (!primaryRootRegistered) {
            File ext_sd = new File("/mnt/sdcard/ext_sd");
            // Besides being readable and writable, the directory must have its own mount table
            // entry, so a plain folder of that name is not taken for a card.
            if (ext_sd.exists() && ext_sd.canRead() && ext_sd.canWrite() && MountTable.getInstance().getMount(ext_sd.getAbsolutePath()) != null) {
                StorageRoot mainExternal;
                StorageRoot internalDistinct;
                mainExternal = new StorageRoot(null, ConsumptionType.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
                internalDistinct = new StorageRoot(null, ConsumptionType.USER_EXTERNAL, ext_sd.getAbsolutePath());
                rootsList.add(mainExternal);
                rootsList.add(internalDistinct);
                primaryRootRegistered = true;
            }
        }

        if (!primaryRootRegistered) {
            File externalStorage = Environment.getExternalStorageDirectory();
            File externalSd = new File(externalStorage, "external_sd");
            // Same pattern under the external storage directory, but without the read and write
            // checks.
            if (externalSd.exists() && MountTable.getInstance().getMount(externalSd.getAbsolutePath()) != null) {
                StorageRoot mainExternal;
                StorageRoot internalDistinct;
                mainExternal = new StorageRoot(null, ConsumptionType.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
                internalDistinct = new StorageRoot(null, ConsumptionType.USER_EXTERNAL, externalSd.getAbsolutePath());
                rootsList.add(mainExternal);
                rootsList.add(internalDistinct);
                primaryRootRegistered = true;
            }
        }

        if (!primaryRootRegistered) {
            File extSdCard = new File("/storage/extSdCard");
            if (extSdCard.exists() && MountTable.getInstance().getMount(extSdCard.getAbsolutePath()) != null) {
                // The card is listed at /storage/extSdCard, so its raw mount point is excluded
                // from the mount table pass to avoid a second root for the same card.
                skipPaths.add("/mnt/media_rw/extSdCard");
                StorageRoot mainExternal;
                StorageRoot internalDistinct;
                mainExternal = new StorageRoot(null, ConsumptionType.USER_INTERNAL, Environment.getExternalStorageDirectory().getAbsolutePath());
                internalDistinct = new StorageRoot(null, ConsumptionType.USER_EXTERNAL, extSdCard.getAbsolutePath());
                rootsList.add(mainExternal);
                rootsList.add(internalDistinct);
                primaryRootRegistered = true;
            }
        }

        // Simpler case, add Environment.getExternalStorageDirectory().
        if (!primaryRootRegistered) {
            StorageRoot.ConsumptionType type;
            // Uses PlatformInfo's removable flag, not the reflective value cached in this class.
            if (PlatformInfo.externalStorageRemovable) {
                type = ConsumptionType.USER_EXTERNAL;
            } else {
                type = ConsumptionType.USER_INTERNAL;
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StorageRoot mainExternal = new StorageRoot(null, type, path);
            rootsList.add(mainExternal);
        }

        //  External USB volume detection block.
        String rootPrefix = "/data/media/0/";
        // Both prefixes share "/data/media/0/", which is stripped to get the path relative to
        // external storage.
        String rootUsbPrefix = "/data/media/0/usbStorage/sda";
        for (MountTable.MountEntry mount : mountTable) {
            // Look for entries of the form "/data/media/0/usbStorage/sda#"
            // and map them to the matching directory under external storage.
            String mountPoint = mount.getMountPoint();
            if (!mountPoint.startsWith(rootUsbPrefix)) continue;
            // For "/data/media/0/usbStorage/sda1", target is "usbStorage/sda1" and usbNum is "1",
            // so the root is that path under external storage, named "USB-1".
            String target = mountPoint.substring(rootPrefix.length());
            String usbNum = mountPoint.substring(rootUsbPrefix.length());

            File storageDir = Environment.getExternalStorageDirectory();
            File usbRoot = new File(storageDir, target);
            // The mapped directory must exist and be writable; the raw /data mount itself is then
            // excluded by the next loop's "/data/" rule.
            if (!usbRoot.exists() || !usbRoot.canWrite()) continue;

            String name = "USB-" + usbNum;
            StorageRoot usbRootObject = new StorageRoot(name, StorageRoot.ConsumptionType.USER_EXTERNAL_USB, usbRoot.getAbsolutePath());
            rootsList.add(usbRootObject);
        }

        //  Add additional roots if present on the mount table.
        for (MountTable.MountEntry mount : mountTable) {
            // String.valueOf turns a null type into "null", so lower-casing cannot throw.
            String fsTypeLc = String.valueOf(mount.getFsType()).toLowerCase();
            String mountPoint = mount.getMountPoint();
            boolean shouldSkip =
                    skipPaths.contains(mountPoint) ||
                    !mount.isWritable() ||
                    mountPoint.startsWith("/data/") ||
                    mountPoint.equals("/tdata") ||
                    mountPoint.startsWith("/tdata/") ||
                    mountPoint.startsWith("/tmp/") ||
                    mountPoint.contains("/Android/obb/") ||
                    mountPoint.contains("/Android/data/") ||
                    mountPoint.startsWith("/storage/emulated/legacy") ||
                    mountPoint.startsWith("/storage/emulated") && mountPoint.contains("/Android/obb");
            // Filesystem type check, so for example a tmpfs mount is skipped whatever its path.
            shouldSkip = shouldSkip || virtualFilesystems.contains(fsTypeLc);
            if (shouldSkip) continue;

            // Final, check to see if this is a false positive by statting the entry to see if it has
            // any bytes usable.
            try {
                FilesystemStats stats = new FilesystemStats(mountPoint);
                long totalBytes = stats.totalBytes;
                // A mount reporting zero total bytes is treated as a false positive and skipped.
                if (totalBytes == 0) continue;
            } catch (IOException e) {
                // Was unable to stat entry, presumably because it's inaccessible.
                continue;
            }

            boolean add = true;

            // Check if we've matched this path already.
            for (StorageRoot root : rootsList) {
                // Exact string match against everything added so far, including roots added
                // earlier in this same loop.
                if (root.getPath().equals(mountPoint)) {
                    add = false;
                    break;
                }
            }
            if (!add) continue;

            // Covers the case where /storage/extSdCard was added by another route, such as the
            // volume list, so the raw mount point does not duplicate it.
            if ("/mnt/media_rw/extSdCard".equals(mountPoint)) {
                for (StorageRoot root : rootsList) {
                    if (root.getPath().equals("/storage/extSdCard")) {
                        add = false;
                        break;
                    }
                }
            }
            if (!add) continue;

            File entryFile = new File(mountPoint);
            // Last path component, e.g. "sdcard1" for "/storage/sdcard1".
            String name = entryFile.getName();

            // Guess the storage type from the mount name.
            String compareValue = name.toLowerCase();
            // Any name containing "usb" in any case, such as "USBdisk", makes the root a USB root.
            boolean removable = compareValue.contains("usb");

            // Known card names get no display name, so toString shows only type and path.
            if (knownExternalNames.contains(compareValue)) {
                name = null;
            }

            StorageRoot.ConsumptionType consumptionType;
            if (removable) {
                consumptionType = StorageRoot.ConsumptionType.USER_EXTERNAL_USB;
            } else {
                consumptionType = StorageRoot.ConsumptionType.USER_EXTERNAL;
            }
            StorageRoot root = new StorageRoot(name, consumptionType, mountPoint);
            rootsList.add(root);


        }


        // Convert to array.
        roots = new StorageRoot[rootsList.size()];
        // toArray fills the pre-sized array in list order.
        rootsList.toArray(roots);

        Map<StorageRoot, StorageRoot> pr = new HashMap<StorageRoot, StorageRoot>();
        // Compares every ordered pair; when several roots prefix a child, the last matching parent
        // in array order is the one kept.
        for (StorageRoot parent : roots) {
            String path = parent.getPath();
            // The parent's path is normalized with FileUtils.normalizeSlashes before the prefix
            // test, while the child path is used as stored.
            path = FileUtils.normalizeSlashes(path, true);

            for (StorageRoot child : roots) {
                if (parent == child) continue;
                String childPath = child.getPath();
                if (childPath.startsWith(path)) {
                    pr.put(child, parent);
                }
            }
        }
        // The system root is not in roots, so it never appears in this map as parent or child.
        parentRoots = Collections.unmodifiableMap(pr);

        // Array containing our discovered mounts plus the system root.
        allRoots = new StorageRoot[rootsList.size() + 1];
        // The array is one longer than the list, so each discovered root keeps its index and the
        // spare last slot receives the system root.
        rootsList.toArray(allRoots);
        allRoots[allRoots.length - 1] = systemRoot;
        
        // Index 0 holds the first root from whichever primary strategy succeeded.
        primaryRoot = allRoots[0];
    }
    
    /**
     * Builds lazily on the first call; later calls ignore their context and return the same
     * instance.
     */
    public static synchronized StorageRoots getInstance(Context context) {
        if (instance == null) instance = new StorageRoots(context);
        return instance;
    }

    /**
     * Replaces the shared instance under the same class lock as getInstance; references obtained
     * earlier still point to the old instance.
     */
    public static void reinitialize(Context context) {
        synchronized (StorageRoots.class) {
            instance = new StorageRoots(context);
        }
    }

    /**
     * Called only after the sdkVersion >= 19 check in the constructor.
     */
    @TargetApi(19)
    private File[] getExternalFilesDirs(Context context) {
        return context.getExternalFilesDirs(null);
    }

    public StorageRoot getPrimaryRoot() {
        return primaryRoot;
    }

    /**
     * Returns the internal array itself, without the system root, so callers share it.
     */
    public StorageRoot[] getRoots() {
        return roots;
    }
}
