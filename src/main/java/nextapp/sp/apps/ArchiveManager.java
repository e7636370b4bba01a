/*
 * Manages per-package APK archives on primary storage and answers package and permission queries
 * for the app lists. Archives live under <primary root>/AppArchive/<package>/, with an
 * archive.info key=value file and an icon.png per package, and one r<versionCode> directory per
 * archived version holding <package>.apk. createArchive writes the metadata and then copies the
 * installed APK; listArchives, listVersions, getArchiveLabel and getArchiveIcon read that layout
 * back. queryPackages and getPermissionGroups walk the installed packages through PackageManager
 * and group them by scope, permission or permission group. Size lookups and permission grant or
 * revoke run `pm` and file-listing commands through a root shell from ShellPool.
 */
package nextapp.sp.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.fileprovider.FileProvider;
import nextapp.shell.FileEntry;
import nextapp.shell.FileLister;
import nextapp.shell.InteractiveShell;
import nextapp.shell.ShellException;
import nextapp.shell.ShellPool;
import nextapp.shell.ShellType;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.DrawableUtils;
import nextapp.sp.util.FileUtils;

public class ArchiveManager {

    /**
     * Result of queryPackages: the sorted app list plus the names of packages that hold a granted
     * permission of the requested group; packageNames is null when built with the one-argument
     * constructor, as the shared empty result is.
     */
    public static class PackageQueryResult {
        public final List<AppData> list;
        public final Set<String> packageNames;

        private PackageQueryResult(List<AppData> list) {
            this.list = list;
            this.packageNames = null;
        }

        private PackageQueryResult(List<AppData> list, Set<String> packageNames) {
            this.list = list;
            this.packageNames = packageNames;
        }
    }

    /**
     * Process-wide cache of installed packages keyed by package name, shared by every
     * ArchiveManager and filled by getInstalledPackageMap.
     */
    private static Map<String,PackageInfo> cachedPackages;
    private static transient long lastUpdateTime;

    private final Context context;
    private final PackageManager packageManager;
    /**
     * Per-instance cache of permission group labels; a key mapped to null records a group whose
     * info came back null, so it is not queried again.
     */
    private final Map<String,String> labelCache = new HashMap<String,String>();

    public ArchiveManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Example: package "com.example.app" with version 42 gives <primary
     * root>/AppArchive/com.example.app/r42, the same lowercase "r" form that archiveVersionPattern
     * accepts.
     */
    static File getVersionDirectory(Context context, String packageName, int version) {
        return new File(getArchiveDir(context, packageName), "r" + version);
    }

    /**
     * Returns null when archive.info is absent, unreadable or fails to parse; otherwise returns
     * whatever label readArchiveInfo stored in the NamedEntry.
     */
    public static CharSequence getArchiveLabel(Context context, String packageName) {
        NamedEntry result = new NamedEntry(packageName);
        File archiveRoot = getArchiveRoot(context);
        File dir = new File(archiveRoot, packageName);
        File infoFile = new File(dir, "archive.info");
        if (!infoFile.exists()) {
            return null;
        }
        if (!infoFile.canRead()) {
            return null;
        }
        try {
            readArchiveInfo(infoFile, result);
        } catch (IOException e) {
            Log.w(AppConstants.LOG_TAG, "Unable to query archive data.", e);
            return null;
        }
        return result.getLabel();
    }

    /**
     * With invalidate false, the cached map is returned as soon as one exists; with invalidate
     * true, or on first use, the installed packages are re-read with flags 0 (so no permission
     * arrays) and the cache is replaced with an unmodifiable map.
     */
    public static Map<String,PackageInfo> getInstalledPackageMap(Context context, boolean invalidate) {
        synchronized (ArchiveManager.class) {
            if (!invalidate) {
                if (cachedPackages != null) {
                    return cachedPackages;
                }
            }
        }
        Map<String,PackageInfo> map = new HashMap<String,PackageInfo>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfoList) {
            map.put(packageInfo.packageName, packageInfo);
        }
        cachedPackages = Collections.unmodifiableMap(map);
        return cachedPackages;
    }

    /**
     * Collects the package of every activity that resolves ACTION_MAIN with CATEGORY_HOME, i.e.
     * the installed launchers; resolve entries with no activityInfo are skipped.
     */
    public static Set<String> getHomePackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        Set<String> result = new HashSet<String>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo == null) {
                continue;
            }

            result.add(resolveInfo.activityInfo.packageName);
        }
        return result;
    }

    public static void updateTimestamp() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Parses archive.info line by line: blank lines and lines starting with "#" are skipped, lines
     * without "=" are ignored, and only the "label" key is applied. The split is at the first "=",
     * so "label=A=B" gives the label "A=B"; the line is trimmed before the split, so "label = X"
     * has the key "label " and does not match.
     */
    private static void readArchiveInfo(File file, NamedEntry destination)
    throws IOException {
        if (!file.exists()) {
            return;
        }

        BufferedReader r = null;
        try {
            // Only the label key is read back; the package key that writeArchiveMetadata also
            // writes is ignored here.
            r = new BufferedReader(new FileReader(file), 256);
            for (;;) {
                String item = r.readLine();
                if (item == null) {
                    break;
                }

                item = item.trim();
                if (item.length() == 0 || item.startsWith("#")) {
                    continue;
                }

                int pos = item.indexOf("=");
                if (pos == -1) {
                    continue;
                }

                String key = item.substring(0, pos);
                String value = item.substring(pos + 1);
                if ("label".equals(key)) {
                    destination.setLabel(value);
                }
            }
        } finally {
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * On devices below SDK 23 this always returns true without asking PackageManager.
     */
    private boolean isPermissionGranted(PackageInfo packageInfo, String permission) {
        if (DeviceFeatures.sdkVersion >= 23) {

            //  For apps targeting SDK's prior to 23, permissions are always
            //  granted regardless of the device SDK version.  For example an
            //  app targeting 16 on an SDK 23 device.
            if (packageInfo.applicationInfo.targetSdkVersion >= 23) {
                return (packageManager.checkPermission(permission, packageInfo.packageName)
                    == PackageManager.PERMISSION_GRANTED);
            }
        }
        return true;
    }

    /**
     * Loads the icon that writeArchiveMetadata saved for the package; returns null when no
     * icon.png exists.
     */
    public static Drawable getArchiveIcon(Context context, String packageName) {
        File archiveRoot = getArchiveRoot(context);
        File dir = new File(archiveRoot, packageName);
        File iconFile = new File(dir, "icon.png");

        if (!iconFile.exists()) {
            return null;
        } else {
            return BitmapDrawable.createFromPath(iconFile.getAbsolutePath());
        }
    }

    /**
     * Every archive path is built from this root, so it depends on StorageRoots' current primary
     * root at the time of the call.
     */
    protected static File getArchiveRoot(Context context) {
        StorageRoots storageRoots = StorageRoots.getInstance(context);
        return new File(storageRoots.getPrimaryRoot().getPath(), "AppArchive");
    }

    /**
     * The APK inside a version directory is always named after the package, e.g.
     * r42/com.example.app.apk.
     */
    public static File getArchiveFile(Context context, String packageName, int versionCode) {
        File versionDir = getVersionDirectory(context, packageName, versionCode);
        return new File(versionDir, packageName + ".apk");
    }

    private static File getArchiveDir(Context context, String packageName) {
        File archiveRoot = getArchiveRoot(context);
        return new File(archiveRoot, packageName);
    }

    /**
     * Looks the argument up as a permission group name. A NameNotFoundException returns null
     * without caching, so that name is looked up again on the next call.
     */
    private String getPermissionGroupLabel(String permissionGroup) {
        if (labelCache.containsKey(permissionGroup)) {
            return labelCache.get(permissionGroup);
        }

        try {
            PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionGroup, 0);
            if (permissionGroupInfo == null) {
                labelCache.put(permissionGroup, null);
                return null;
            }

            CharSequence labelCS = permissionGroupInfo.loadLabel(packageManager);
            String label = labelCS == null ? null : labelCS.toString();
            labelCache.put(permissionGroup, label);
            return label;
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Refreshes the package-level metadata from the currently installed package: archive.info is
     * rewritten (FileWriter truncates it), .nomedia is created at the archive root rather than in
     * the package directory, and icon.png is written only when the app has an icon.
     */
    private void writeArchiveMetadata(String packageName) throws IOException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            // A package that is not installed is reported as an IOException so createArchive's
            // callers see one exception type.
            throw new IOException("Package not installed: " + packageName);
        }

        File dir = getArchiveDir(context, packageName);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Cannot create storage directory: " + dir.getAbsolutePath());
            }
        }

        File infoFile = new File(dir, "archive.info");
        FileWriter w = null;
        try {
            w = new FileWriter(infoFile);
            w.write("package=" + packageName + "\n");
            w.write("label=" + packageInfo.applicationInfo.loadLabel(packageManager) + "\n");
        } finally {
            if (w != null) {
                w.close();
            }
        }

        //  Write the no media files so media scanners don't index files
        //  here.
        File noMediaFileParent = getArchiveRoot(context);
        File noMediaFile = new File(noMediaFileParent, ".nomedia");
        // The boolean result is not checked; an existing .nomedia file is left as it is.
        noMediaFile.createNewFile();

        Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
        if (icon != null) {
            File iconFile = new File(dir, "icon.png");
            DrawableUtils.writePng(icon, iconFile);
        }
    }

    /**
     * Maps permission group names to icon resources for getPermissionGroups. It holds platform
     * group names, the PermissionGroup names and some older platform group names that share icons
     * with current ones; groups not listed get icon id 0.
     */
    private static final Map<String,Integer> permissionGroupIcons;
    static {
        Map<String,Integer> m = new HashMap<String,Integer>();
        m.put("android.permission-group.CALENDAR", R.drawable.ic_perm_calendar);
        m.put("android.permission-group.CONTACTS", R.drawable.ic_perm_contacts);
        m.put("android.permission-group.CAMERA", R.drawable.ic_perm_camera);
        m.put("android.permission-group.LOCATION", R.drawable.ic_perm_location);
        m.put("android.permission-group.MICROPHONE", R.drawable.ic_perm_microphone);
        m.put("android.permission-group.PHONE", R.drawable.ic_perm_phone);
        m.put("android.permission-group.SENSORS", R.drawable.ic_perm_body_sensors);
        m.put("android.permission-group.SMS", R.drawable.ic_perm_sms);
        m.put("android.permission-group.STORAGE", R.drawable.ic_perm_storage);
        m.put("com.google.android.apps.googlevoice.permission-group.GOOGLE_VOICE", R.drawable.ic_perm_google_voice);

        m.put(PermissionGroup.ACCOUNTS.name, R.drawable.ic_perm_accounts);
        m.put(PermissionGroup.BT_NFC.name, R.drawable.ic_perm_bluetooth);
        m.put(PermissionGroup.GOOGLE.name, R.drawable.ic_perm_google);
        m.put(PermissionGroup.INTERNET.name, R.drawable.ic_perm_network);
        m.put(PermissionGroup.PAYMENT.name, R.drawable.ic_perm_payment);
        m.put(PermissionGroup.SETTINGS.name, R.drawable.ic_perm_settings);
        m.put(PermissionGroup.START_AT_BOOT.name, R.drawable.ic_perm_start_at_boot);
        m.put(PermissionGroup.SYSTEM.name, R.drawable.ic_perm_system);

        m.put("android.permission-group.ACCOUNTS", R.drawable.ic_perm_accounts);
        m.put("android.permission-group.BLUETOOTH_NETWORK", R.drawable.ic_perm_bluetooth);
        m.put("android.permission-group.PHONE_CALLS", R.drawable.ic_perm_phone);
        m.put("android.permission-group.NETWORK", R.drawable.ic_perm_network);
        m.put("android.permission-group.PERSONAL_INFO", R.drawable.ic_perm_contacts);
        m.put("android.permission-group.MESSAGES", R.drawable.ic_perm_sms);
        permissionGroupIcons = Collections.unmodifiableMap(m);
    }

    /**
     * Shared result for a device that reports no installed packages; its packageNames is null.
     */
    private static final PackageQueryResult emptyResult = new PackageQueryResult(Collections.<AppData>emptyList());

    /**
     * Per-call memo used by queryPackages so that each permission's group is resolved at most
     * once: a permission in matching belongs to the requested group, one in excluded does not or
     * could not be looked up.
     */
    private class PermissionFilter {
        private final Set<String> matching = new HashSet<String>();
        private final Set<String> excluded = new HashSet<String>();
    }

    /**
     * Only subdirectories whose names match r<digits> are considered; the apk inside each is
     * opened as an ArchivePackage and the version is skipped when that reports
     * ArchiveNotFoundException. The order follows File.listFiles, which is unspecified, and the
     * list is unmodifiable.
     */
    public List<ArchivePackage> listVersions(String packageName) {
        File archiveRoot = getArchiveRoot(context);
        File archiveDir = new File(archiveRoot, packageName);
        if (!archiveDir.exists()) {
            return Collections.emptyList();
        }
        File versionFiles[] = archiveDir.listFiles(archiveVersionFilter);
        // listFiles returns null on an I/O error or when the path is not a directory.
        if (versionFiles == null) {
            return Collections.emptyList();
        }

        List<ArchivePackage> result = new ArrayList<ArchivePackage>(versionFiles.length);
        for (File versionFile : versionFiles) {
            Matcher matcher = archiveVersionPattern.matcher(versionFile.getName());
            if (!matcher.find()) {
                continue;
            }
            File archiveFile = new File(versionFile, packageName + ".apk");
            ArchivePackage archivePackage = null;
            try {
                archivePackage = new ArchivePackage(packageManager, archiveFile.getAbsolutePath());
            } catch (ArchivePackage.ArchiveNotFoundException e) {
                continue;
            }
            result.add(archivePackage);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Keeps only the packages for which PackageManager offers a launch intent, i.e. those with a
     * launcher entry.
     */
    public Set<String> getLaunchablePackages(List<AppData> appDataList) {
        Set<String> result = new HashSet<String>();
        for (AppData appData : appDataList) {
            Intent intent = packageManager.getLaunchIntentForPackage(appData.getPackageName());
            if (intent == null) {
                continue;
            }
            result.add(appData.getPackageName());
        }
        return result;
    }

    /**
     * Filters the installed packages by the identity's scope, then by one requested permission
     * (secondary name) or, when no secondary name is set, by permission group (tertiary name); the
     * secondary name wins when both are set. With cacheSizeBackground and root enabled, sizes are
     * then filled in from a root shell, and the list is sorted by AppData's natural order.
     */
    public PackageQueryResult queryPackages(AppIdentity appIdentity, boolean cacheSizeBackground)
    throws TaskException {

        AppIdentity.Scope scope = appIdentity.getScope();
        if (appIdentity.hasAlias()) {
            //  Don't fetch cache sizes for aliases.
            cacheSizeBackground = false;
        }

        // GET_PERMISSIONS is needed so that requestedPermissions is filled in for the permission
        // and group filters below.
        List<PackageInfo> packaceInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (packaceInfoList == null || packaceInfoList.size() == 0) {
            return emptyResult;
        }

        List<AppData> result = new ArrayList<AppData>(packaceInfoList.size());
        //  Packages for which a permission of the requested group is granted.
        Set<String> permissions = new HashSet<String>();
        PermissionFilter permissionFilter = null;
        for (PackageInfo packageInfo : packaceInfoList) {
            // Checked once per package so that a long scan stops with TaskException as soon as
            // TaskThread.isCurrentThreadTask() reports true.
            if (TaskThread.isCurrentThreadTask()) {
                throw new TaskException();
            }

            if (packageInfo.applicationInfo == null) {
                continue;
            }
            // A scope other than SYSTEM or USER applies no restriction, so both system and user
            // packages pass.
            boolean system = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            String categoryToFind = appIdentity.getTertiaryName();
            // A tertiary name starting with '$' is a group defined by PermissionGroup, not by the
            // platform. Such names are matched with PermissionGroup.findByPermission instead of
            // PermissionInfo.group.
            boolean synthetic = categoryToFind != null && categoryToFind.startsWith("$");

            //  Apply scope restriction.
            if (scope == AppIdentity.Scope.SYSTEM) {
                if (!system) {
                    continue;
                }
            } else if (scope == AppIdentity.Scope.USER) {
                if (system) {
                    continue;
                }
            }

            if (appIdentity.getSecondaryName() != null) {

                //  Make sure the desired permission is among those that are
                //  requested.
                String needPermission = appIdentity.getSecondaryName();
                if (packageInfo.requestedPermissions == null) {
                    continue;
                }

                boolean matching = false;
                for (String permission : packageInfo.requestedPermissions) {
                    if (needPermission.equals(permission)) {
                        matching = true;
                        break;
                    }
                }
                if (!matching) {
                    continue;
                }
            } else if (categoryToFind != null) {

                //  Make sure the desired category is found among the
                //  permissions requested.
                if (packageInfo.requestedPermissions == null) {
                    continue;
                }

                boolean matching = false;

                // Created lazily and kept for the rest of the scan, so a permission resolved for
                // one package is not looked up again for the next one.
                if (permissionFilter == null) {
                    permissionFilter = new PermissionFilter();
                }
                for (String permission : packageInfo.requestedPermissions) {
                    // A permission already known to be in the group counts as a match at once, and
                    // the package is recorded in the granted set if the permission is granted to
                    // it.
                    if (permissionFilter.matching.contains(permission)) {
                        if (isPermissionGranted(packageInfo, permission)) {
                            permissions.add(packageInfo.packageName);
                        }
                        matching = true;
                        break;
                    }
                    if (permissionFilter.excluded.contains(permission)) {
                        continue;
                    }

                    if (synthetic) {
                        // A permission that PermissionGroup does not recognize, or places in
                        // another group, is excluded for the rest of the scan.
                        PermissionGroup permissionGroup = PermissionGroup.findByPermission(permission);
                        if (permissionGroup == null) {
                            permissionFilter.excluded.add(permission);
                            continue;
                        }
                        if (!categoryToFind.equals(permissionGroup.name)) {
                            permissionFilter.excluded.add(permission);
                            continue;
                        }

                        permissionFilter.matching.add(permission);
                        matching = true;
                        break;
                    } else {
                        try {
                            // A platform group match compares PermissionInfo.group with the
                            // requested name; a permission without a group or unknown to
                            // PackageManager is excluded.
                            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                            if (permissionInfo.group == null) {
                                permissionFilter.excluded.add(permission);
                                continue;
                            }
                            if (categoryToFind.equals(permissionInfo.group)) {
                                permissionFilter.matching.add(permission);
                                matching = true;

                                if (isPermissionGranted(packageInfo, permission)) {
                                    permissions.add(packageInfo.packageName);
                                }
                                break;
                            } else {
                                permissionFilter.excluded.add(permission);
                                continue;
                            }
                        } catch (NameNotFoundException e) {
                            permissionFilter.excluded.add(permission);
                        }
                    }
                }
                if (!matching) {
                    continue;
                }
            }

            //  If we make it to that point, we are adding the entry to the list.
            AppData appData = AppData.create(packageManager, packageInfo, null);
            result.add(appData);
        }

        // Cache sizes are gathered only when requested, not suppressed by an alias and root is
        // enabled, since /data/data and /data/app-asec are read through a root shell.
        if (cacheSizeBackground && AppPreferences.from(context).isRootEnabled()) {
            Map<String,Long> sizeMap = null;
            FileEntry[] a2sList = null;
            try {
                InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
                boolean failed = false;
                try {
                    String path = "/data/data";
                    sizeMap = FileLister.getDiskUsage(shell, path, true);
                    path = "/data/app-asec";
                    a2sList = FileLister.listDirectory(shell, path);
                } catch (ShellException e) {
                    Log.w(AppConstants.LOG_TAG, "Error retrieving package size information.", e);
                    failed = true;
                } finally {
                    // The failed flag is passed back on release so the pool learns that the shell
                    // hit a ShellException.
                    ShellPool.release(context, shell, failed);
                }
            } catch (IOException e) {
                // An IOException here, e.g. from acquiring the root shell, leaves both maps null,
                // so the apps simply keep no size values.
                Log.w(AppConstants.LOG_TAG, "Error retrieving package size information.", e);
            }

            if (sizeMap != null) {
                for (AppData data: result) {
                    // The disk-usage map is looked up by package name, one entry per package
                    // directory under /data/data.
                    Long size = sizeMap.get(data.getPackageName());
                    if (size != null) {
                        data.setCachedSize(size.longValue());
                    }
                }
            }
            if (a2sList != null) {
                Map<String,Long> appDataSizeMap = new HashMap<String,Long>();
                for (FileEntry entry : a2sList) {
                    String packageName = entry.path;
                    // Example: "com.example.app-1.asec" loses ".asec" (5 characters) to give
                    // "com.example.app-1", then everything from the last "-" to give
                    // "com.example.app". A name without "-" is used whole after the suffix is
                    // removed.
                    if (packageName.endsWith(".asec")) {
                        packageName = packageName.substring(0, packageName.length() - 5);
                    }
                    int pos = packageName.lastIndexOf('-');
                    if (pos != -1) {
                        packageName = packageName.substring(0, pos);
                    }
                    appDataSizeMap.put(packageName, entry.size);
                }
                for (AppData data : result) {
                    Long size = appDataSizeMap.get(data.getPackageName());
                    if (size != null) {
                        data.setCachedDataSize(size.longValue());
                    }
                }
            }
        }

        Collections.sort(result);
        return new PackageQueryResult(result, permissions);
    }

    /**
     * The pattern is anchored, so find() matches only whole names of "r" or "R" followed by
     * digits, e.g. "r42" but not "r42.bak".
     */
    private static final Pattern archiveVersionPattern = Pattern.compile("^r(\\d+)$", Pattern.CASE_INSENSITIVE);

    private static final FilenameFilter archiveVersionFilter = new FilenameFilter() {
        @Override
        public boolean accept(File directory, String name) {
            Matcher matcher = archiveVersionPattern.matcher(name);
            return matcher.find();
        }
    };

    /**
     * From SDK 24 a content URI is required; older devices get a file URI. The read-grant flag
     * lets the installer activity open that URI.
     */
    public void installApk(File apk) {
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri uri;
        if (DeviceFeatures.sdkVersion >= 24) {
            uri = FileProvider.getUri(context, apk, FileProvider.UriMode.CONTENT_REQUIRED);
        } else {
            uri = FileProvider.getUri(context, apk, FileProvider.UriMode.FILE_REQUIRED);
        }
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
    }

    /**
     * Deletes the whole r<version> directory and returns the FileUtils result; an IOException is
     * logged and gives false. archive.info and icon.png stay, and listArchives skips a package
     * directory once no version directory remains in it.
     */
    public boolean eraseArchiveVersion(String packageName, int versionCode) {
        File versionDir = getVersionDirectory(context, packageName, versionCode);
        try {
            return FileUtils.deleteFile(versionDir);
        } catch (IOException e) {
            Log.e(AppConstants.LOG_TAG, "eraseArchiveVersion() failed.", e);
        }
        return false;
    }

    /**
     * Returns true at once when the permission is already in the wanted state. Otherwise it runs
     * "pm grant" or "pm revoke" through a root shell and judges success only by re-checking the
     * permission afterward, not by the command output.
     */
    public boolean setPermissionGranted(String packageName, String permissionName, boolean grant) {
        String operation = grant ? "grant" : "revoke";

        try {
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
            if (permissionInfo == null) {
                return false;
            }

            boolean granted = packageManager.checkPermission(permissionInfo.name, packageName) == PackageManager.PERMISSION_GRANTED;
            if (granted == grant) {
                return true;
            }

            InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
            try {
                // Both arguments go through quoteShellArgument so that a package or permission
                // name cannot split into further shell words.
                String command = "pm " + operation + " " + quoteShellArgument(packageName) + " "
                        + quoteShellArgument(permissionName);
                shell.execToString(command);
            } finally {
                ShellPool.release(context, shell, false);
            }

            //  Confirm the execution succeeded.
            int status = packageManager.checkPermission(permissionInfo.name, packageName);
            granted = status == PackageManager.PERMISSION_GRANTED;

            return granted == grant;
        } catch (NameNotFoundException e) {
            Log.d(AppConstants.LOG_TAG, "Failed to grant permissions.", e);
            return false;
        } catch (IOException e) {
            Log.d(AppConstants.LOG_TAG, "Failed to grant permissions.", e);
            return false;
        }
    }

    /**
     * The argument is first tried as a platform permission group name; if no label is found,
     * PermissionGroup.findByPermission supplies a label resource instead, and null is returned
     * when neither knows it.
     */
    public String getPermissionLabel(String permission) {
        String label = getPermissionGroupLabel(permission);
        if (label != null) {
            return label;
        }
        PermissionGroup permissionGroup = PermissionGroup.findByPermission(permission);
        if (permissionGroup == null) {
            return null;
        }
        return context.getString(permissionGroup.labelResId);
    }

    /**
     * Lists one NamedEntry per package directory under the archive root that contains at least one
     * r<digits> entry, with its label read from archive.info when present. A directory whose
     * archive.info fails to read is left out, and an absent root gives an empty list.
     */
    public List<NamedEntry> listArchives() throws TaskException {
        List<NamedEntry> result = new ArrayList<NamedEntry>();
        File root = getArchiveRoot(context);
        if (!root.exists()) {
            return result;
        }

        File[] children = root.listFiles();
        if (children == null) {
            Log.d(AppConstants.LOG_TAG, "Error retrieve archive information.");
            return result;
        }
        for (File child : children) {
            // Checked per directory so a long listing stops with TaskException when
            // TaskThread.isCurrentThreadTask() reports true.
            if (TaskThread.isCurrentThreadTask()) {
                throw new TaskException();
            }

            if (!child.isDirectory()) {
                continue;
            }

            String packageName = child.getName();

            boolean hasVersion = false;
            // Only the names are checked here; unlike listVersions, a matching name counts even if
            // it is a file or has no apk in it.
            for (String versionDirectoryName: child.list()) {
                Matcher matcher = archiveVersionPattern.matcher(versionDirectoryName);
                if (matcher.find()) {
                    hasVersion = true;
                    break;
                }
            }
            if (!hasVersion) {
                continue;
            }

            NamedEntry entry = new NamedEntry(packageName);

            File infoFile = new File(child, "archive.info");
            try {
                if (infoFile.exists()) {
                    readArchiveInfo(infoFile, entry);
                }
                result.add(entry);
            } catch (IOException e) {
                Log.d(AppConstants.LOG_TAG, "Error reading archive data: " + infoFile.getAbsolutePath(), e);
                continue;
            }
        }
        return result;
    }

    /**
     * Checks for the apk file itself, so an empty r<version> directory does not count as an
     * archived version.
     */
    public boolean archiveVersionExists(String packageName, int versionCode) {
        File existingArchive = getArchiveFile(context, packageName, versionCode);
        return existingArchive.exists();
    }

    /**
     * Grants or revokes, through a root shell, every requested permission of the package whose
     * platform group equals the group argument, running "pm" only for permissions not already in
     * the wanted state. A requested permission that PackageManager cannot resolve throws
     * NameNotFoundException, which ends the whole loop with false.
     */
    public boolean setGroupPermissionsGranted(String packageName, String group, boolean grant) {

        String operation = grant ? "grant" : "revoke";
        try {
            InteractiveShell shell = ShellPool.acquire(context, ShellType.ROOT);
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                for (String name : packageInfo.requestedPermissions) {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(name, 0);
                    if (permissionInfo == null) {
                        continue;
                    }
                    if (!group.equals(permissionInfo.group)) {
                        continue;
                    }

                    boolean granted = packageManager.checkPermission(permissionInfo.name, packageName) == PackageManager.PERMISSION_GRANTED;
                    if (granted != grant) {
                        String command = "pm " + operation + " " + quoteShellArgument(packageName) + " "
                                + quoteShellArgument(name);
                        Log.d(AppConstants.LOG_TAG, ">>> " + command);
                        shell.execToString(command);
                    }
                }
                // Returns true once the loop ends; the output of each "pm" command is not checked.
                return true;
            } finally {
                ShellPool.release(context, shell, false);
            }
        } catch (NameNotFoundException e) {
            Log.d(AppConstants.LOG_TAG, "Failed to grant permissions.", e);
            return false;
        } catch (IOException e) {
            Log.d(AppConstants.LOG_TAG, "Failed to grant permissions.", e);
            return false;
        }
    }

    /**
     * Wraps a value in single quotes so the shell treats it as one literal argument.
     */
    private static String quoteShellArgument(String value) {
        // Closes the quote, emits an escaped quote and reopens it for each single quote, so "it's"
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Copies the installed APK into r<versionCode>/<package>.apk and returns that file. An
     * existing archive of the same version is deleted first, and the metadata is refreshed before
     * the copy, so a failed copy still leaves updated archive.info and icon.png behind. Throws
     * FileNotFoundException when the installed APK is missing.
     */
    public File createArchive(String packageName)
    throws IOException {
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            throw new IOException("Package not installed: " + packageName);
        }
        File sourceFile = new File(packageInfo.applicationInfo.sourceDir);
        if (!sourceFile.exists()) {
            throw new FileNotFoundException(packageName);
        }

        // The installed versionCode picks the directory, so archiving the same version twice
        // replaces it, while a new version gets its own directory.
        File archiveFile = getArchiveFile(context, packageName, packageInfo.versionCode);
        File dir = archiveFile.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Cannot create storage directory: " + dir.getAbsolutePath());
            }
        }

        if (archiveFile.exists()) {
            if (!archiveFile.delete()) {
                throw new IOException("Cannot delete existing archive: " + archiveFile.getAbsolutePath());
            }
        }

        writeArchiveMetadata(packageName);
        FileUtils.copyFile(sourceFile, archiveFile);
        return archiveFile;
    }

    /**
     * Builds one ComparableEntry per permission group across all installed packages, counting each
     * package once per group: user apps (or packages without applicationInfo) go to the primary
     * count, system apps to the secondary count. The returned list follows HashMap order, so
     * callers that need an order must sort it.
     */
    public List<ComparableEntry> getPermissionGroups() throws TaskException {

        if (TaskThread.isCurrentThreadTask()) {
            throw new TaskException();
        }

        // Per-call cache of PermissionData so each distinct permission is resolved once; a
        // permission that throws NameNotFoundException is skipped and not cached, so it is tried
        // again for the next package that requests it.
        Map<String,PermissionData> permissions = new HashMap<String,PermissionData>();

        Map<String,ComparableEntry> groupMap = new HashMap<String,ComparableEntry>();
        Map<String,Set<String>> reported = new HashMap<String,Set<String>>();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        ComparableEntry ungrouped = null;
        if (packageInfoList == null || packageInfoList.size() == 0) {
            return Collections.emptyList();
        }
        for (PackageInfo packageInfo : packageInfoList) {
            if (TaskThread.isCurrentThreadTask()) {
                throw new TaskException();
            }

            String[] rpermissions = packageInfo.requestedPermissions;
            if (rpermissions == null) {
                continue;
            }
            for (String permission : rpermissions) {
                PermissionData permissionData = permissions.get(permission);
                if (permissionData == null) {
                    try {
                        permissionData = new PermissionData(packageManager, permission);
                        permissions.put(permission, permissionData);
                    } catch (NameNotFoundException e) {
                        continue;
                    }
                }

                String groupId = permissionData.getGroup();
                ComparableEntry entry = null;
                // Permissions with no platform group fall back to a PermissionGroup match
                // (SYNTHETIC category), and otherwise to a single shared "ungrouped" entry that is
                // created on first need.
                if (groupId == null) {
                    PermissionGroup permissionGroup = PermissionGroup.findByPermission(permissionData.getName());
                    if (permissionGroup == null) {
                        if (ungrouped == null) {
                            ungrouped = new ComparableEntry("ungrouped", "Ungrouped Permissions", 0, ComparableEntry.Category.UNGROUPED);
                            groupMap.put(ungrouped.getName(), ungrouped);
                        }
                        entry = ungrouped;
                    } else {

                        entry = groupMap.get(permissionGroup.name);
                        if (entry == null) {
                            int iconId = 0;
                            if (permissionGroupIcons.containsKey(permissionGroup.name)) {
                                iconId = permissionGroupIcons.get(permissionGroup.name);
                            }
                            entry = new ComparableEntry(permissionGroup.name, context.getString(permissionGroup.labelResId), iconId, ComparableEntry.Category.SYNTHETIC);
                            groupMap.put(permissionGroup.name, entry);
                        }
                    }
                } else {
                    entry = groupMap.get(groupId);
                    if (entry == null) {
                        // The label comes from getPermissionGroupLabel and may be null when the
                        // group cannot be resolved.
                        String groupName = getPermissionGroupLabel(groupId);
                        int iconId = 0;
                        if (permissionGroupIcons.containsKey(groupId)) {
                            iconId = permissionGroupIcons.get(groupId);
                        }
                        entry = new ComparableEntry(groupId, groupName, iconId, ComparableEntry.Category.NORMAL);
                        groupMap.put(groupId, entry);
                    }
                }

                // The reported sets make the counts per package rather than per permission.
                // Example: a user app requesting two camera-group permissions adds 1, not 2, to
                // that group's primary count.
                Set<String> packageSet = reported.get(entry.getName());
                if (packageSet == null) {
                    packageSet = new HashSet<String>();
                    reported.put(entry.getName(), packageSet);
                }
                if (!packageSet.contains(packageInfo.packageName)) {
                    packageSet.add(packageInfo.packageName);

                    if (packageInfo.applicationInfo == null) {
                        entry.incrementPrimaryCount();
                    } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        entry.incrementPrimaryCount();
                    } else {
                        entry.incrementSecondaryCount();
                    }
                }
            }
        }

        List<ComparableEntry> result = new ArrayList<ComparableEntry>(groupMap.values());
        return result;
    }
}
