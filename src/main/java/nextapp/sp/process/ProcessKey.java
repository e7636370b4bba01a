package nextapp.sp.process;

import nextapp.sp.util.Util;

/**
 * A unique identifier allowing to identify a running process or process
 * category. It is useful to allow data (e.g. CPU load) to be associated with
 * any of these. They can be used as a Map key as well.
 */
public class ProcessKey {
    /**
     * Two keys are equal when type and packageName match, so a new key built from the same values
     * finds an existing Map entry.
     */
    public final ProcessType type;

    public final String packageName;

    public ProcessKey(ProcessType type, String packageName) {
        this.packageName = packageName;
        this.type = type;
    }

    /**
     * Creates a new key for the shared user ID of a PROCESS_APP key.
     * 
     * @param packageRegistry registry used to look up the shared user ID
     * @return A new key of type PROCESS_SHARED_USER_ID, or null if this key is
     *         not of type PROCESS_APP or its package has no shared user ID.
     */
    public ProcessKey toSharedUserKey(PackageRegistry packageRegistry) {
        // Only app keys can map to a shared user ID; every other type yields null here.
        if (type != ProcessType.PROCESS_APP) {
            return null;
        }

        String sharedUserId = packageRegistry.getSharedUserIdOf(packageName);
        if (sharedUserId == null) {
            return null;
        }

        return new ProcessKey(ProcessType.PROCESS_SHARED_USER_ID, sharedUserId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProcessKey)) {
            return false;
        }
        ProcessKey other = (ProcessKey) o;

        // Type is compared by identity, which is enough for enum constants; packageName may be
        // null on either side.
        return (type == other.type) && Util.equalsNullSafe(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        // Any key with a null field hashes to 0; equal keys share the same nulls, so equal keys
        // still hash alike.
        if ((packageName == null) || (type == null)) {
            return 0;
        }
        return packageName.hashCode() ^ type.hashCode();
    }

    @Override
    public String toString() {
        return "[" + type + "-" + packageName + "]";
    }

}
