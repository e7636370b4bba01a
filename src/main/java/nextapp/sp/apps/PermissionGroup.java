/*
 * Defines a fixed set of synthetic permission groups, each with a "$"-prefixed name, a label
 * resource and flags, and indexes them two ways. The static block registers each group into a name
 * map and a permission map, then freezes both maps; findByName and findByPermission read them.
 * When one permission is listed under two groups, the group registered later holds it. Names under
 * com.google.android. that no group lists fall back to GOOGLE.
 */
package nextapp.sp.apps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.R;

public class PermissionGroup {
    
    public static final PermissionGroup ACCOUNTS;
    public static final PermissionGroup BT_NFC;
    public static final PermissionGroup GOOGLE;
    public static final PermissionGroup INTERNET;
    public static final PermissionGroup PAYMENT;
    public static final PermissionGroup SETTINGS;
    public static final PermissionGroup SYSTEM;
    public static final PermissionGroup START_AT_BOOT;

    /**
     * Filled only in the static block and made read-only after it.
     */
    private static final Map<String, PermissionGroup> groupsByName;
    private static final Map<String, PermissionGroup> groupsByPermission;

    static {
        // These local maps collect entries while register runs; the two static maps are assigned
        // from them only at the end.
        Map<String, PermissionGroup> nameMap = new HashMap<String, PermissionGroup>();
        Map<String, PermissionGroup> permissionMap = new HashMap<String, PermissionGroup>();
        
        ACCOUNTS = register(permissionMap, nameMap, "$ACCOUNTS", R.string.synthetic_permission_group_accounts, 0,
                "android.permission.USE_CREDENTIALS",
                "android.permission.MANAGE_ACCOUNTS",
                "android.permission.AUTHENTICATE_ACCOUNTS"
        );
        
        // Lists no permissions; findByPermission reaches it by name prefix instead.
        GOOGLE = register(permissionMap, nameMap, "$GOOGLE", R.string.synthetic_permission_group_google, 0
        );

        INTERNET = register(permissionMap, nameMap, "$INTERNET", R.string.synthetic_permission_group_internet, 0,
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_MULTICAST_STATE",
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION"
        );

        SETTINGS = register(permissionMap, nameMap, "$SETTINGS", R.string.synthetic_permission_group_settings, 0,
                "android.permission.MODIFY_AUDIO_SETTINGS",
                "android.permission.WRITE_APN_SETTINGS",
                "android.permission.WRITE_SETTINGS",
                "android.permission.WRITE_SECURE_SETTINGS",
                "android.permission.WRITE_SYNC_SETTINGS",
                "android.permission.READ_SYNC_SETTINGS",
                "android.permission.SET_WALLPAPER",
                "android.permission.SET_WALLPAPER_HINTS",
                "com.android.launcher.permission.INSTALL_SHORTCUT"
        );
        
        BT_NFC = register(permissionMap, nameMap, "$BT_NFC", R.string.synthetic_permission_group_bt_nfc, 0,
                "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN",
                "android.permission.BLUETOOTH_PRIVILEGED",
                "android.permission.BIND_NFC_SERVICE",
                "android.permission.NFC"
        );
        
        // A permission repeated within one list simply maps to the same group again.
        SYSTEM = register(permissionMap, nameMap, "$SYSTEM", R.string.synthetic_permission_group_system, 0,
                "android.permission.INSTALL_PACKAGES",
                "android.permission.REBOOT",
                "android.permission.RESTART_PACKAGES",
                "android.permission.INSTALL_PACKAGES",
                "android.permission.REQUEST_INSTALL_PACKAGES",
                "android.permission.KILL_BACKGROUND_PROCESSES",
                "android.permission.MOUNT_FORMAT_FILESYSTEMS",
                "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
                "android.permission.WAKE_LOCK",
                "android.permission.READ_LOGS",
                "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.SYSTEM_ALERT_WINDOW",
                "android.permission.GET_TASKS",
                "android.permission.DISABLE_KEYGUARD"
        );

        // Registered after SYSTEM, so findByPermission returns START_AT_BOOT for
        // RECEIVE_BOOT_COMPLETED.
        START_AT_BOOT = register(permissionMap, nameMap, "$START_AT_BOOT", R.string.synthetic_permission_group_start_at_boot, 0,
                "android.permission.RECEIVE_BOOT_COMPLETED"
        );
        
        PAYMENT = register(permissionMap, nameMap, "$PAYMENT", R.string.synthetic_permission_group_payment, 0,
                "com.android.vending.BILLING",
                "com.android.vending.CHECK_LICENSE"
        );
        
        groupsByName = Collections.unmodifiableMap(nameMap);
        groupsByPermission = Collections.unmodifiableMap(permissionMap);
    }
    
    public final String name;
    public final int labelResId;
    /**
     * Every group registered here passes 0.
     */
    public final int flags;
    
    /**
     * Returns null for any name that was not registered.
     */
    public static PermissionGroup findByName(String name) {
        return groupsByName.get(name);
    }
    
    /**
     * An explicit mapping wins; only unmapped names get the prefix fallback, so
     * "com.google.android.x" maps to GOOGLE. An unmapped permission must be non-null, because
     * startsWith is then called on it.
     */
    public static PermissionGroup findByPermission(String permission) {
        PermissionGroup group = groupsByPermission.get(permission);
        if (group == null && permission.startsWith("com.google.android.")) {
            return GOOGLE;
        }
        
        return group;
    }
    
    /**
     * Stores the group under its name, then maps each listed permission to it, replacing any
     * earlier group for that permission. It returns the group so the static block can assign it to
     * a constant.
     */
    private static PermissionGroup register(
                Map<String, PermissionGroup> permissionMap, 
                Map<String, PermissionGroup> nameMap, 
                String name, int labelResId, int flags, String... permissions
    ) {
        PermissionGroup group = new PermissionGroup(name, labelResId, flags);
        nameMap.put(name, group);
        for (String permission : permissions) {
            permissionMap.put(permission, group);
        }
        return group;
    }
    
    /**
     * Instances built directly are not registered, so the find methods never return them.
     */
    public PermissionGroup(String name, int labelResId, int flags) {
        this.name = name;
        this.labelResId = labelResId;
        this.flags = flags;
    }
}
