/*
 * Holds immutable per-uid totals of full, partial and window wake locks, each as a time and a
 * count. add never changes the receiver: it returns a new instance holding the field-by-field
 * sums, so a caller that accumulates must keep the returned value.
 */
package nextapp.sp.battery;

public class WakeLockData {

    public final int fullTime;
    public final int fullCount;
    public final int partialTime;
    public final int partialCount;
    public final int windowTime;
    public final int windowCount;
    
    public WakeLockData(int fullTime, int fullCount, int partialTime, int partialCount, int windowTime, int windowCount) {
        this.fullTime = fullTime;
        this.fullCount = fullCount;
        this.partialTime = partialTime;
        this.partialCount = partialCount;
        this.windowTime = windowTime;
        this.windowCount = windowCount;
    }
    
    public WakeLockData add(int fullTime, int fullCount, int partialTime, int partialCount, int windowTime, int windowCount) {
        // Each sum is plain int addition and wraps around on overflow without any check.
        WakeLockData ret = new WakeLockData(this.fullTime + fullTime, this.fullCount + fullCount,
                this.partialTime + partialTime, this.partialCount + partialCount,
                this.windowTime + windowTime, this.windowCount + windowCount);
        return ret;
    }
    
    @Override
    public String toString() {
        return "WakeLockData / full #" + fullCount + " t" + fullTime + " / partial #" + partialCount + " t" + partialTime + " / window #" + windowCount + " w" + windowTime;
    }
}
