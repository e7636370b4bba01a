package nextapp.sp.history;

/**
 * Represents a summarized history entry.
 *
 */
public class HistoryEntry {

    public HistoryEntry(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The average battery level for the entry.
     */
    public int batteryLevel;

    /**
     * The cell signal strength in dBm (cell_signal), offset by 150 when averaging.
     */
    public int minLevel = -150; // Offset by 150 so that averaging works here too.
    
    /**
     * The Wi-Fi signal strength (RSSI, wifi_signal), offset by 100 when averaging.
     */
    public int maxLevel = -100;

    /**
     * The rate of charge or discharge.
     */
    public float rate;

    /**
     * The portion of time the phone was in a charging state for the entry.
     */
    public int charging;

    /**
     * The portion of time the phone was in a screen-on state for the entry.
     */
    public int screen;

    /**
     * The CPU level for this entry.
     */
    public int cpu;

    /**
     * The CPU speed in MHz.
     */
    public int cpuMhz;
    
    /**
     * The CPU load, scaled by 1000.
     */
    public int load;

    /**
     * The signal level for this entry.
     */
    public int signal;
    
    /**
     * The temperature for this entry.
     */
    public int temp;
    
    public int wakeups;
    
    public int resets;
    
    /**
     * The total number of bytes received during this entry.
     */
    public long rxBytes;
    
    /**
     * The total number of bytes transmitted during this entry.
     */
    public long txBytes;
    
    /**
     * Start time in long (millisec).
     */
    public final long startTime;

    /**
     * End time in long (millisec).
     */
    public final long endTime;
    
    /**
     * The sum of the weights of the entries composing this accumulator.
     */
    private float weightSum;
    
    /**
     * Whether any entry has been accumulated into this one.
     */
    private boolean hasData = false;
    

    /**
     * Creates an entry spanning the gap between two entries, with their values averaged.
     */
    public static HistoryEntry average(HistoryEntry a, HistoryEntry b) {
        // The result spans only the gap, from the end of a to the start of b.
        HistoryEntry e = new HistoryEntry(a.endTime, b.startTime);
        
        e.batteryLevel = (a.batteryLevel + b.batteryLevel) / 2;
        e.rate = (a.rate + b.rate) / 2.0F;
        
        e.charging = (a.charging + b.charging) / 2;
        e.screen = (a.screen + b.screen) / 2;
        
        e.cpu = (a.cpu + b.cpu) / 2;
        e.signal = (a.signal + b.signal) / 2;
        e.temp = (a.temp + b.temp) / 2;
        
        e.batteryLevel = (a.batteryLevel + b.batteryLevel) / 2;
        
        e.rxBytes = (a.rxBytes + b.rxBytes) / 2;
        e.txBytes = (a.txBytes + b.txBytes) / 2; 

        e.minLevel = (a.minLevel + b.minLevel) / 2; 
        e.maxLevel = (a.maxLevel + b.maxLevel) / 2; 
        
        return e;
    }
    
    /**
     * Scales the accumulated values up to fill any gap in coverage, or resets
     * them if the coverage is too small.
     */
    public void normalize() {
        
        // If no data, no-op.
        if(!hasData) {
            return;
        }

        // If weight is big enough not to worry about gaps, return as is.
        if(weightSum > 0.99F) {
            return;
        }

        // If way too big a gap to worry about, discard.
        if(weightSum < 0.15F) {
            // Below 15% coverage, scaling would multiply the values more than six-fold, so the bin
            // is emptied instead.
            reset();
            return;
        }
        
        // Fill the remaining gap with more of the same.
        accumulate(this, (1.0F / weightSum) - 1.0F);
    }
    
    /**
     * Accumulates the values from one entry into this one.
     */
    public void accumulate(HistoryEntry e, float contribution) {
        // When normalize passes this entry as e, each field grows by contribution times its own
        // value. With weightSum 0.5, contribution is 1.0 and the fields double. A minLevel of -55
        // becomes -55 + (-55 + 150) = 40.
        hasData = true;
        // weightSum is the fraction of this bin covered so far, and normalize reads it.
        this.weightSum += contribution;
        
        // Compound assignment narrows the float product back to int, truncating each share toward
        // zero.
        this.screen += e.screen * contribution;
        this.batteryLevel += e.batteryLevel * contribution;
        this.charging += e.charging * contribution;
        this.rate += e.rate * contribution;
        this.cpu += e.cpu * contribution;
        this.cpuMhz += e.cpuMhz * contribution;
        this.load += e.load * contribution;
        
        this.signal += e.signal * contribution;
        this.temp += e.temp * contribution;

        // The -150 starting value cancels once contributions reach 1.0. For example, -150 plus (40
        // + 150) * 0.5 twice gives 40.
        this.minLevel += (e.minLevel + 150) * contribution;
        // Uses the same scheme as minLevel, with an offset of 100.
        this.maxLevel += (e.maxLevel + 100) * contribution;
    }
    
    /**
     * Throw away any accumulated statistics and revert to initial values.
     */
    public void reset() {
        batteryLevel = 0;
        rate = 0;
        charging = 0;
        screen = 0;
        cpu = 0;
        cpuMhz = 0;
        load = 0;
        
        signal = 0;
        temp = 0;
        
        minLevel = -150;
        maxLevel = -100;
        
        resets = 0;
        wakeups = 0;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("History ");
        sb.append(startTime).append('-').append(endTime);
        sb.append(" (").append(endTime - startTime).append(") ");
        sb.append("bat:");
        // Levels are in tenths of a percent, so 875 prints as 87%. charging is per-mille, as
        // summarize divides it by 1000, so '+' means over 5% charging.
        sb.append(batteryLevel / 10).append('%');
        
        sb.append(charging > 50 ? '+' : '-');
        sb.append(" cpu:").append(cpu / 10f);
        sb.append("% mhz:").append(cpuMhz);
        sb.append(" load:").append(load / 1000f);
        sb.append(" screen:").append(screen / 10f);
        sb.append('%');
        
        return sb.toString();
    }
}
