/*
 * Immutable result for one process over a time span. The constructor derives percent once from
 * CpuInfo.scaleLoad applied to the uid and the span length, times 100. toIdentity() converts the
 * result to a key of the nextapp.sp.process package, and CONSUMPTION_ORDER sorts lists of these
 * results.
 */
package nextapp.sp.history;

import java.util.Comparator;

import nextapp.sp.hardware.CpuInfo;

public class ProcessConsumption {
    public final String name;
    public final int uid;
    public final ProcessType type;
    public final long startTime;
    public final long endTime;
    public final int pid;
    public final float percent;

    public ProcessConsumption(int pid, String name, ProcessType type, int uid, long startTime, long endTime) {
        this.pid = pid;
        this.type = type;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.uid = uid;
        // If scaleLoad returns 0.125, percent is 12.5; the value is fixed at construction.
        this.percent = 100f * CpuInfo.scaleLoad(uid, endTime - startTime);
    }

    public nextapp.sp.process.ProcessKey toIdentity() {
        // OS_PROCESS maps to PROCESS_SYSTEM and every other type to PROCESS_APP; the pid is not
        // passed to the key.
        nextapp.sp.process.ProcessType idType = type == ProcessType.OS_PROCESS ?
                nextapp.sp.process.ProcessType.PROCESS_SYSTEM :
                nextapp.sp.process.ProcessType.PROCESS_APP;

        return new nextapp.sp.process.ProcessKey(idType, name);
    }

    @Override
    public String toString() {
        // Produces text such as ProcessConsumption:
        // 812/mediaserver/OS_PROCESS/1013/duration=60000.
        StringBuilder result = new StringBuilder();
        result.append("ProcessConsumption: ");
        result.append(pid);
        result.append('/');
        result.append(name);
        result.append('/');
        result.append(type);
        result.append('/');
        result.append(uid);
        result.append('/');
        result.append("duration=");
        result.append(endTime - startTime);

        return result.toString();
    }

    public static final Comparator<ProcessConsumption> CONSUMPTION_ORDER = new Comparator<ProcessConsumption>() {
        // Orders by uid descending, and for equal uid by name ascending, with a null name placed
        // after a non-null one.
        private int compareConsumption(ProcessConsumption lhs, ProcessConsumption rhs) {
            if (lhs.uid == rhs.uid) {
                // when two processes consume the same amount
                // sort alphabetically
                if (lhs.name == null) {
                    return 1;
                } else if (rhs.name == null) {
                    return -1;
                } else {
                    return lhs.name.compareTo(rhs.name);
                }
            } else {
                // otherwise sort by drain amount descending
                return rhs.uid - lhs.uid;
            }
        }

        @Override
        public int compare(ProcessConsumption object, ProcessConsumption object1) {
            return compareConsumption(object, object1);
        }
    };
}
