/*
 * Holds one span during which a process was in the foreground, with its measured CPU and battery
 * cost; an open span has timeEnd set to Long.MIN_VALUE.
 */
package nextapp.sp.history;

import java.util.Date;

public class ForegroundRecord {

    /**
     * Stays -1 until a cost is measured; ForegroundTracker stores ten times the drop in battery
     * level.
     */
    public int batteryUsage = -1;
    public final int type;
    public final String processName;
    public final long timeStart;
    public long timeEnd;
    public int cpuUsage = 0;
    /**
     * -1 marks a record with no database id; getForegroundRecords removes duplicates only among
     * the other ids.
     */
    public long recordId = -1;
    public int flags;

    public ForegroundRecord(long start, long end, String processName, int type) {
        this.timeStart = start;
        this.timeEnd = end;
        this.processName = processName;
        this.type = type;
    }

    /**
     * Returns -1 for a span that is still open.
     */
    public long getDuration() {
        if (timeEnd == Long.MIN_VALUE) {
            return -1;
        }
        return timeEnd - timeStart;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ForegroundData: ");
        sb.append(processName);
        sb.append("; ");
        sb.append(new Date(timeStart));
        sb.append(" - ");
        sb.append(new Date(timeEnd));
        sb.append("; ");
        // 1 = activity, 2 = process, 3 = inactive
        switch (type) {
            case 1:
                sb.append("[ACTIVITY]");
                break;
            case 3:
                sb.append("[INACTIVE]");
                break;
            case 2:
                sb.append("[PROCESS]");
                break;
        }
        sb.append(" batt:");
        sb.append(batteryUsage);

        return sb.toString();
    }
}
