/*
 * Maps shared user IDs to display information. A fixed table of well-known IDs supplies a label
 * resource and a representative package. Otherwise lookup asks the PackageRegistry and accepts an
 * unknown ID only when its UID owns exactly one package. That package's app label, or else its
 * package name, becomes the label.
 */
package nextapp.sp.process;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nextapp.sp.R;

public final class SharedUserIds {

    /**
     * Holds either a label resource or a fallback string; a labelRes of 0 means the fallback is
     * used.
     */
    public static class SharedUserInfo {
        private final int labelRes;
        private final String fallbackLabel;
        public final String packageName;

        private SharedUserInfo(int labelRes, String packageName) {
            this.labelRes = labelRes;
            this.fallbackLabel = null;

            this.packageName = packageName;
        }

        private SharedUserInfo(String fallbackLabel, String packageName) {
            this.fallbackLabel = fallbackLabel;
            labelRes = 0;

            this.packageName = packageName;
        }

        /**
         * Known entries resolve through resources, while registry-derived entries return their
         * stored string.
         */
        public String getLabel(Context context) {
            if (labelRes == 0) {
                return fallbackLabel;
            }
            return context.getString(labelRes);
        }
    }

    public static SharedUserInfo lookup(String sharedUserId, PackageRegistry packageRegistry) {
        SharedUserInfo result = KNOWN_SHARED_USERS.get(sharedUserId);

        // A shared user id that doesn't match any known shared user, but we
        // can resolve a UID for it, and that UID has only one package name
        // associated with it.
        if (result == null) {
            // getUid returns -1 when no installed package declared this shared user ID.
            int uid = packageRegistry.getUid(sharedUserId);
            if (uid != -1) {
                Set<String> packageNames = packageRegistry.getPackageNames(uid);
                // Example: a UID shared by two packages fails this check, so lookup returns null.
                if (packageNames.size() == 1) {
                    String packageName = packageNames.iterator().next();
                    String label = packageRegistry.getAppLabel(packageName);
                    String fallbackLabel = label != null ? label : packageName;
                    // A new object is built on every call and not cached.
                    return new SharedUserInfo(fallbackLabel, packageName);
                }
            }
        }

        // Null when the ID is neither known nor resolvable to a single package.
        return result;
    }

    private static final Map<String, SharedUserInfo> KNOWN_SHARED_USERS;
    static {
        Map<String, SharedUserInfo> m = new HashMap<String, SharedUserIds.SharedUserInfo>();

        m.put("android.uid.system",
                new SharedUserInfo(R.string.shareduserid_label_android, "android"));
        m.put("com.google.uid.shared",
                new SharedUserInfo(R.string.shareduserid_label_google, "com.google.android.gms"));
        m.put("android.uid.systemui",
                new SharedUserInfo(R.string.shareduserid_label_system_ui, "com.android.systemui"));
        m.put("android.uid.phone",
                new SharedUserInfo(R.string.shareduserid_label_phone_services, "com.android.phone"));

        // These two entries have no package name, so callers reading packageName get null for
        // them.
        m.put("android.uid.enhanced_features",
                new SharedUserInfo(R.string.shareduserid_label_enhanced_features, null));
        m.put("android.media", new SharedUserInfo(R.string.shareduserid_label_media, null));
        m.put("android.uid.shared", new SharedUserInfo(R.string.shareduserid_label_shared,
                "com.android.providers.contacts"));
        m.put("android.uid.shell",
                new SharedUserInfo(R.string.shareduserid_label_shell, "com.android.shell"));

        KNOWN_SHARED_USERS = Collections.unmodifiableMap(m);
    }
}
