/*
 * Holds one name's power totals as produced by HistoryStore.getPowerConsumption. Its natural
 * order, used by that method's TreeSet, puts higher power use first, then more wakes, then more
 * CPU usage, then name. Equality and hashing use name, start, end and power use instead.
 * toResourceKey turns the name and flag bits into a ProcessKey.
 */
package nextapp.sp.history;

import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessType;
import nextapp.sp.util.Util;

public class PowerConsumption implements Comparable {
	
    public final String name;
    public final int flags;
    public final long startTime;
    public final long endTime;
    public final int powerUse;
    public final int cpuUsage;
    public final int wakeCount;


    PowerConsumption(String name, int flags, long startTime, long endTime, int powerUse, int cpuUsage, int wakeCount) {
    	this.name = name;
    	this.flags = flags;
    	this.startTime = startTime;
    	this.endTime = endTime;
    	this.powerUse = powerUse;
    	this.cpuUsage = cpuUsage;
    	this.wakeCount = wakeCount;
    }
    
    /**
     * Each tie-breaker subtracts this value from the other's, so larger values sort earlier. A
     * null name sorts after a non-null one.
     */
    public int compareByPower(PowerConsumption rc) {
    	if (this == rc) {
    		return 0;
    	}
    	
    	if (powerUse != rc.powerUse) {
    		return rc.powerUse - powerUse;
    	}
    	
    	if (wakeCount != rc.wakeCount) {
    		return rc.wakeCount - wakeCount;
    	}
    	
    	if (cpuUsage != rc.cpuUsage) {
    		return rc.cpuUsage - cpuUsage;
    	}
    	
    	if (name == null) {
    		return 1;
    	} else if (rc.name == null) {
    		return -1;
    	} else {
    		return name.compareTo(rc.name);
    	}
    }
    


    /**
     * Bit 2 clear gives a plain power resource. With bit 2 set, bit 4 gives a shared user id, and
     * otherwise bit 8 parses the name as a uid. Parsing normalises it, so flags 10 with name
     * "0123" give a PROCESS_SYSTEM_UID key "123", while a non-numeric name returns null. Any other
     * case is an app.
     */
    public ProcessKey toResourceKey() {
    	if ((flags & 2) == 0) {
    		return new ProcessKey(ProcessType.POWER_RESOURCE, name);
    	} else {
    		if ((flags & 4) != 0) {
    			return new ProcessKey(ProcessType.PROCESS_SHARED_USER_ID, name);
    		} else if ((flags & 8) != 0) {
    			try {
    				int uid = Integer.parseInt(name);
    				return new ProcessKey(ProcessType.PROCESS_SYSTEM_UID, String.valueOf(uid));
    			} catch (NumberFormatException nfe) {
    				return null;
    			}
    		} else {
    			return new ProcessKey(ProcessType.PROCESS_APP, name);
    		}
    	}
    }

	@Override
    public int compareTo(Object another) {
	    return compareByPower((PowerConsumption) another);
    }
	
	@Override
    public boolean equals(Object another) {
    	if (this == another) {
    		return true;
    	}
    	if (!(another instanceof PowerConsumption)) {
    		return false;
    	}
    	
    	PowerConsumption ce = (PowerConsumption) another;
    	return (startTime == ce.startTime)
    			&& (endTime == ce.endTime)
    			&& (powerUse == ce.powerUse)
    			&& (Util.equalsNullSafe(name, ce.name));
    }
    
    @Override
    public int hashCode() {
    	return String.valueOf(name).hashCode() ^ ((int) (startTime / 1000L))
    			^ ((int) (endTime / 1000L)) ^ powerUse;
    }
	
	@Override
	public String toString() {
		return "PowerConsumption: " + name + "/" + powerUse + "/duration=" + (endTime - startTime);
	}
	
}
