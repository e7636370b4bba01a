/*
 * Maps the numeric ids that processes run under to named constants, each with a short name and an
 * optional string resource for a localized label. Each constant registers itself in a static map
 * as it is created, so fromId finds every id declared here and returns null for any other id.
 * getDisplayName picks the resource label when one is set and otherwise falls back to the short
 * name.
 */
package nextapp.sp.hardware;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import nextapp.sp.R;

public class SystemId {
    /**
     * Declared before the constants because static initializers run in text order; if it came
     * after them, the first register call would hit a null map and the class would fail to load.
     */
    private static final Map<Integer, SystemId> byId = new HashMap<Integer, SystemId>();

    /**
     * A resource id of 0 means there is no localized label, and getDisplayName returns the short
     * name instead.
     */
    public static final SystemId ROOT = register(0, "root", R.string.system_id_root);
    public static final SystemId SYSTEM = register(1000, "system", R.string.system_id_system);
    public static final SystemId RADIO = register(1001, "radio", 0);
    public static final SystemId BLUETOOTH = register(1002, "bluetooth", 0);
    public static final SystemId GRAPHICS = register(1003, "graphics", 0);
    public static final SystemId INPUT = register(1004, "input", 0);
    public static final SystemId AUDIO = register(1005, "audio", 0);
    public static final SystemId CAMERA = register(1006, "camera", R.string.system_id_camera);
    public static final SystemId LOG = register(1007, "log", 0);
    public static final SystemId COMPASS = register(1008, "compass", 0);
    public static final SystemId MOUNT = register(1009, "mount", 0);
    public static final SystemId WIFI = register(1010, "wifi", 0);
    public static final SystemId ADB = register(1011, "adb", 0);
    public static final SystemId INSTALL = register(1012, "install", 0);
    public static final SystemId MEDIA = register(1013, "media", R.string.system_id_media);
    public static final SystemId DHCP = register(1014, "dhcp", 0);
    public static final SystemId SDCARD_RW = register(1015, "sdcard_rw", 0);
    public static final SystemId VPN = register(1016, "vpn", 0);
    public static final SystemId KEYSTORE = register(1017, "keystore", 0);
    public static final SystemId USB = register(1018, "usb", 0);
    public static final SystemId DRM = register(1019, "drm", 0);
    public static final SystemId MDNSR = register(1020, "mdnsr", 0);
    public static final SystemId GPS = register(1021, "gps", R.string.system_id_gps);
    public static final SystemId UNUSED1 = register(1022, "unused1", 0);
    public static final SystemId MEDIA_RW = register(1023, "media_rw", 0);
    public static final SystemId MTP = register(1024, "mtp", 0);
    public static final SystemId UNUSED2 = register(1025, "unused2", 0);
    public static final SystemId DRMRPC = register(1026, "drmrpc", 0);
    public static final SystemId NFC = register(1027, "nfc", 0);
    public static final SystemId SDCARD_R = register(1028, "sdcard_r", 0);
    public static final SystemId CLAT = register(1029, "clat", 0);
    public static final SystemId LOOP_RADIO = register(1030, "loop_radio", 0);
    public static final SystemId MEDIA_DRM = register(1031, "media_drm", 0);
    public static final SystemId PACKAGE_INFO = register(1032, "package_info", 0);
    public static final SystemId SDCARD_PICS = register(1033, "sdcard_pics", 0);
    public static final SystemId SDCARD_AV = register(1034, "sdcard_av", 0);
    public static final SystemId SDCARD_ALL = register(1035, "sdcard_all", 0);
    public static final SystemId LOGD = register(1036, "logd", R.string.system_id_logd);
    public static final SystemId SHARED_RELRO = register(1037, "shared_relro", 0);
    public static final SystemId DBUS = register(1038, "dbus", 0);
    public static final SystemId TLSDATE = register(1039, "tlsdate", 0);
    public static final SystemId MEDIA_EX = register(1040, "media_ex", 0);
    public static final SystemId AUDIOSERVER = register(1041, "audioserver", R.string.system_id_audioserver);
    public static final SystemId METRICS_COLL = register(1042, "metrics_coll", 0);
    public static final SystemId METRICSD = register(1043, "metricsd", 0);
    public static final SystemId WEBSERV = register(1044, "webserv", 0);
    public static final SystemId DEBUGGERD = register(1045, "debuggerd", 0);
    public static final SystemId MEDIA_CODEC = register(1046, "media_codec", R.string.system_id_media_codec);
    public static final SystemId CAMERASERVER = register(1047, "cameraserver", 0);
    public static final SystemId FIREWALL = register(1048, "firewall", 0);
    public static final SystemId TRUNKS = register(1049, "trunks", 0);
    public static final SystemId NVRAM = register(1050, "nvram", 0);
    public static final SystemId DNS = register(1051, "dns", 0);
    public static final SystemId DNS_TETHER = register(1052, "dns_tether", 0);
    public static final SystemId WEBVIEW_ZYGOTE = register(1053, "webview_zygote", 0);
    public static final SystemId VEHICLE_NETWORK = register(1054, "vehicle_network", 0);
    public static final SystemId MEDIA_AUDIO = register(1055, "media_audio", 0);
    public static final SystemId MEDIA_VIDEO = register(1056, "media_video", 0);
    public static final SystemId MEDIA_IMAGE = register(1057, "media_image", 0);
    public static final SystemId TOMESTONED = register(1058, "tomestoned", 0);
    public static final SystemId MEDIA_OBB = register(1059, "media_obb", 0);

    /**
     * Ids come in separate ranges: 0, 1000 to 1059, 2000 to 2002, 3001 to 3005, and 9998 to 9999.
     */
    public static final SystemId SHELL = register(2000, "shell", 0);
    public static final SystemId CACHE = register(2001, "cache", 0);
    public static final SystemId DIAG = register(2002, "diag", 0);

    public static final SystemId NET_BT_ADMIN = register(3001, "net_bt_admin", 0);
    public static final SystemId NET_BT = register(3002, "net_bt", 0);
    public static final SystemId INET = register(3003, "inet", 0);
    public static final SystemId NET_RAW = register(3004, "net_raw", 0);
    public static final SystemId NET_ADMIN = register(3005, "net_admin", R.string.system_id_net_admin);

    public static final SystemId MISC = register(9998, "misc", 0);
    public static final SystemId NOBODY = register(9999, "nobody", 0);

    /**
     * Final and set only through register, so each constant is immutable after class loading.
     */
    public final int userId;
    public final String userName;
    public final int nameResId;

    /**
     * Private, so every instance comes from register and is therefore present in byId.
     */
    private SystemId(int userId, String userName, int nameResId) {
        this.userId = userId;
        this.userName = userName;
        this.nameResId = nameResId;
    }

    /**
     * The id is autoboxed for the lookup; any unregistered id, such as 1060 or 10000, gives null.
     */
    public static SystemId fromId(int id) {
        return byId.get(id);
    }

    /**
     * Registering an id that is already in the map would replace the earlier map entry while the
     * older constant still existed. Every id declared above is distinct, so each constant stays
     * reachable through fromId.
     */
    private static SystemId register(int userId, String userName, int nameResId) {
        SystemId id = new SystemId(userId, userName, nameResId);
        byId.put(userId, id);
        return id;
    }

    /**
     * For example, CAMERA resolves R.string.system_id_camera through the context, while RADIO,
     * whose resource id is 0, returns "radio". The context is only used in the resource case.
     */
    public String getDisplayName(Context context) {
        if (nameResId == 0) {
            return userName;
        } else {
            return context.getString(nameResId);
        }
    }
}
