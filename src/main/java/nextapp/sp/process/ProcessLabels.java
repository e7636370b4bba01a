package nextapp.sp.process;

import android.content.Context;

import nextapp.sp.R;
import nextapp.sp.hardware.SystemId;
import nextapp.sp.process.SharedUserIds.SharedUserInfo;

/**
 * Provides better labels and icons for processes identified by {@link ProcessKey} objects.
 */

public final class ProcessLabels {

	public static String getLabel(Context context, PackageRegistry packageRegistry, ProcessKey processKey) {
		switch (processKey.type) {
			case POWER_RESOURCE:
				PowerCategory powerCategory = PowerCategory.fromKey(processKey);
				// A labelRes of 0 means no string resource, so the raw category code is shown
				// instead.
				if (powerCategory == null || powerCategory.labelRes == 0) {
					return processKey.packageName;
				}
				return context.getString(powerCategory.labelRes);
			case PROCESS_APP: {
				// The key may carry a process suffix or sub-name; an unresolved or unlabeled
				// package falls back to the raw name.
				String appLabel = packageRegistry.getAppLabel(packageRegistry.resolvePackageName(processKey.packageName));
				return appLabel == null ? processKey.packageName : appLabel;
			}
			case PROCESS_SHARED_USER_ID: {
				SharedUserInfo sharedUserInfo = SharedUserIds.lookup(processKey.packageName, packageRegistry);
				if (sharedUserInfo == null) {
					return processKey.packageName;
				}
				// For a synthesized entry this is the app label or package name, not a resource
				// string.
				return sharedUserInfo.getLabel(context);
			}
			case PROCESS_SYSTEM: {
				if (processKey.packageName == null) {
					return "";
				}
				// For example "/system/bin/surfaceflinger" becomes "surfaceflinger"; other paths
				// are returned trimmed but unchanged.
				final String key = processKey.packageName.trim();
				final String replace = "/system/bin/";
				if (key.startsWith(replace)) {
					return key.substring(replace.length());
				} else {
					return key;
				}
			}
			case PROCESS_SYSTEM_UID:
				try {
					// For this type packageName holds the numeric UID as text; anything
					// non-numeric is shown as is.
					int uid = Integer.parseInt(processKey.packageName);
					SystemId systemId = SystemId.fromId(uid);
					if (systemId == null) {
						return context.getString(R.string.uid_format, processKey.packageName);
					} else {
						return systemId.getDisplayName(context);
					}
				} catch (NumberFormatException e) {
					return processKey.packageName;
				}
		}
		// Reached only by a type with no case above.
		return processKey.packageName;
	}

	/**
	 * Associates an icon resource ID with a process key.
	 * 
	 * @param packageRegistry
	 * @param processKey
	 * @return Icon resource ID, or 0 if no icon is found.
	 */
	public static int getIconRes(PackageRegistry packageRegistry, ProcessKey processKey) {
		switch (processKey.type) {
		case POWER_RESOURCE:
			PowerCategory powerCategory = PowerCategory.fromKey(processKey);
			if (powerCategory == null) {
				return 0;
			}
			return powerCategory.iconRes;
		case PROCESS_APP:
			break;
		// A shared user found by lookup breaks out and returns 0, the same as PROCESS_APP; only an
		// unknown one gets the default icon.
		case PROCESS_SHARED_USER_ID: {
			SharedUserInfo sharedUserInfo = SharedUserIds.lookup(processKey.packageName, packageRegistry);
			if (sharedUserInfo == null) {
				return R.drawable.ic_app_default;
			}
		}
			break;
		case PROCESS_SYSTEM:
			return R.drawable.ic_app_default;
		case PROCESS_SYSTEM_UID:
			return R.drawable.ic_consbox_shell;
		default:
			return 0;
		}
		return 0;
	}

	/**
	 * Returns the actual package name implied by the {@link ProcessKey}. This differs from the
	 * package name inside the {@link ProcessKey} instance in the case of
	 * {@link ProcessType#PROCESS_SHARED_USER_ID}.
	 * 
	 * @param packageRegistry
	 * @param processKey
	 */
	public static String getPackageName(PackageRegistry packageRegistry, ProcessKey processKey) {
		switch (processKey.type) {
		case POWER_RESOURCE:
			return null;
		case PROCESS_APP:
			return packageRegistry.resolvePackageName(processKey.packageName);
		// Some known shared users record a null package name, so null can come back even when
		// lookup succeeds.
		case PROCESS_SHARED_USER_ID:
			SharedUserInfo sharedUserInfo = SharedUserIds.lookup(processKey.packageName, packageRegistry);
			if (sharedUserInfo == null) {
				return null;
			}
			return sharedUserInfo.packageName;
		default:
			return null;
		}
	}
}
