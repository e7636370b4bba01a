/*
 * Holds a process name, uid and weight, with all three fields final. compareTo delegates to
 * compareKeys, which sorts by descending weight and then by name, with nameless entries last.
 * equals checks all three fields, while hashCode uses only uid and name.
 */
package nextapp.sp.history;

import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessType;
import nextapp.sp.util.Util;

/**
 * Identifies a process by name and uid, with an associated weight used for ordering.
 */
public class ProcessId implements Comparable {

    /**
     * The weight of the process; higher weights sort first.
     */
    public final float weight;
    
    public final String processName;
    
    public final long uid;

    ProcessId(String processName, float weight, long uid) {
        this.weight = weight;
        this.processName = processName;
        this.uid = uid;
    }
    
    /**
     * Orders by descending weight, then by process name; entries without a name sort last.
     */
    public int compareKeys(ProcessId that) {
        // Equal objects return 0 before the null-name checks, so two nameless entries with the
        // same weight and uid still compare as 0.
        if(this == that || equals(that)) {
            return 0;
        } else if(this.processName == null) {
            return 1;
        } else if(that.processName == null) {
            return -1;
        } else if(this.weight != that.weight) {
            // Example: this weight 2.0 and that weight 5.0 returns 1, so the heavier entry sorts
            // first.
            if(that.weight > this.weight) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return this.processName.compareTo(that.processName);
        }
    }
    
    public ProcessKey toProcessSpec() {
        // Only the name is carried over; uid and weight are dropped.
        ProcessKey ret = new ProcessKey(ProcessType.PROCESS_APP, processName);
        return ret;
    }
    
    @Override
    public int compareTo(Object compareTo) {
        // Arguments that are not a ProcessId throw ClassCastException from the cast.
        return compareKeys((ProcessId) compareTo);
    }

    @Override
    public boolean equals(Object that) {
        if(!(that instanceof ProcessId)) {
            return false;
        }
        ProcessId thatKey = (ProcessId) that;
        return this.weight == thatKey.weight
                    && this.uid == thatKey.uid
                    && Util.equalsNullSafe(this.processName, thatKey.processName);
    }

    @Override
    public int hashCode() {
        // Weight is left out of the hash, so any two equal objects still share a hash.
        return Long.valueOf(uid).hashCode() ^ String.valueOf(processName).hashCode();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FUD:");
        sb.append(processName).append('/');
        sb.append(uid).append('/');
        sb.append(weight);
        
        return sb.toString();
    }

}
