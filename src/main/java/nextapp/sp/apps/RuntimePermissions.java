/*
 * Tells whether a platform permission group is one of eight fixed runtime groups, and answers
 * false on SDK levels below 23.
 */
package nextapp.sp.apps;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nextapp.sp.util.DeviceFeatures;

public final class RuntimePermissions {

    /**
     * From SDK 23 on, only exact matches of the listed group names return true.
     */
    public static boolean isRuntimePermissionGroup(String groupName) {
        if (DeviceFeatures.sdkVersion < 23) return false;
        return RUNTIME_GROUPS.contains(groupName);
    }

    /**
     * Built once in the static block and read-only after that.
     */
    private static final Set<String> RUNTIME_GROUPS;

    static {
        Set<String> s = new HashSet<>();
        s.add("android.permission-group.CALENDAR");
        s.add("android.permission-group.CONTACTS");
        s.add("android.permission-group.CAMERA");
        s.add("android.permission-group.LOCATION");
        s.add("android.permission-group.MICROPHONE");
        s.add("android.permission-group.PHONE");
        s.add("android.permission-group.SMS");
        s.add("android.permission-group.STORAGE");
        RUNTIME_GROUPS = Collections.unmodifiableSet(s);
    }
}
