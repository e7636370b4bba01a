/*
 * Maps numeric user IDs to labels and back. A fixed table of named IDs is registered as constants
 * and indexed by ID and by name during class initialisation. Lookups fall back to synthesised
 * "app_N" labels for the app range, or to labels with no name.
 */
package nextapp.shell;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.sp.util.RankedLabel;

public final class UidNames {
	/**
	 * This set must be declared before the constants. Static initialisers run in textual order, so
	 * each register call below must find the set already created.
	 */
	private static final Set<RankedLabel> registeredUids = new HashSet<RankedLabel>();

	private static final Map<Integer, RankedLabel> byUid;
	private static final Map<String, RankedLabel> byName;
	
	public static final RankedLabel ROOT = register(0, "root");
	public static final RankedLabel SYSTEM = register(1000, "system");
	public static final RankedLabel RADIO = register(1001, "radio");
	public static final RankedLabel BLUETOOTH = register(1002, "bluetooth");
	public static final RankedLabel GRAPHICS = register(1003, "graphics");
	public static final RankedLabel INPUT = register(1004, "input");
	public static final RankedLabel AUDIO = register(1005, "audio");
	public static final RankedLabel CAMERA = register(1006, "camera");
	public static final RankedLabel LOG = register(1007, "log");
	public static final RankedLabel COMPASS = register(1008, "compass");
	public static final RankedLabel MOUNT = register(1009, "mount");
	public static final RankedLabel WIFI = register(1010, "wifi");
	public static final RankedLabel ADB = register(1011, "adb");
	public static final RankedLabel INSTALL = register(1012, "install");
	public static final RankedLabel MEDIA = register(1013, "media");
	public static final RankedLabel DHCP = register(1014, "dhcp");
	public static final RankedLabel SDCARD_RW = register(1015, "sdcard_rw");
	public static final RankedLabel VPN = register(1016, "vpn");
	public static final RankedLabel KEYSTORE = register(1017, "keystore");
	public static final RankedLabel SHELL = register(2000, "shell");
	public static final RankedLabel CACHE = register(2001, "cache");
	public static final RankedLabel DIAG = register(2002, "diag");
	public static final RankedLabel NET_BT_ADMIN = register(3001, "net_bt_admin");
	public static final RankedLabel NET_BT = register(3002, "net_bt");
	public static final RankedLabel INET = register(3003, "inet");
	public static final RankedLabel NET_RAW = register(3004, "net_raw");
	public static final RankedLabel NET_ADMIN = register(3005, "net_admin");
	public static final RankedLabel MISC = register(9998, "misc");
	public static final RankedLabel NOBODY = register(9999, "nobody");
	
	static {
		Map<Integer, RankedLabel> uidMap = new HashMap<Integer, RankedLabel>();
		Map<String, RankedLabel> nameMap = new HashMap<String, RankedLabel>();
		for (RankedLabel rl: registeredUids) {
			uidMap.put(rl.getRank(), rl);
			nameMap.put(rl.getLabel(), rl);
		}
		
		byUid = Collections.unmodifiableMap(uidMap);
		byName = Collections.unmodifiableMap(nameMap);
	}
	
	public static RankedLabel forUid(int uid) {
		// Below 10000, an unregistered ID gets a label with no name, and negative IDs also land
		// here. From 10000 to 65535 the label is "app_" plus the offset, so 10057 gives "app_57".
		// Higher IDs get no name.
		if (uid < 10000) {
			RankedLabel rl = byUid.get(uid);
			if (rl == null) {
				return new RankedLabel(uid, null);
			}
			return rl;
		} else if (uid <= 65535) {
			return new RankedLabel(uid, "app_" + (uid - 10000));
		}

		return new RankedLabel(uid, null);
	}
	
	private static RankedLabel register(int uid, String label) {
		RankedLabel rl = new RankedLabel(uid, label);
		registeredUids.add(rl);
		return rl;
	}

	/**
	 * Tries an exact registered name first, then an "app_N" label, then a bare number routed
	 * through forUid. It returns null when none of these matches. For example, "1000" yields
	 * SYSTEM and "app_57" yields rank 10057. The name must not be null.
	 */
	public static RankedLabel forName(String name) {
		RankedLabel rl = byName.get(name);
		if (rl != null) {
			return rl;
		}
		
		if (name.startsWith("app_")) {
			// Handle app_xxx labels for apps.
			try {
				// Strips the four-character "app_" prefix. A non-numeric tail such as "app_x"
				// falls through to the plain-number attempt, which also fails.
				int offset = 10000 + (Integer.parseInt(name.substring(0x04)));
				return new RankedLabel(offset, name);
			} catch (NumberFormatException e) {
				// Ignore.
			}
		}

		try {
			return forUid(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			// Ignore.
		}

		return null;
	}
}
