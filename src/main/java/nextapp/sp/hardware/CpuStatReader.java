/*
 * Reads the aggregate cpu line of /proc/stat into an immutable, timestamped counter of busy and
 * total time. Callers keep two counters from separate reads and pass them to computeUsagePercent
 * to get the busy share of the time between them. Per-core lines are skipped, and a missing
 * aggregate line or an I/O error gives null, which computeUsagePercent turns into 0.
 */
package nextapp.sp.hardware;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;

/**
 * Reads and parses information from /proc/stat.
 */
public final class CpuStatReader {

    private static final File STAT_FILE = new File("/proc/stat");
    
    /**
     * Group 1 is the optional core number, empty for the aggregate line; groups 2 to 8 are user,
     * nice, system, idle, iowait, irq and softirq.
     */
    private static final Pattern CPU_LINE_PATTERN = Pattern.compile(
    	"cpu(\\d*)\\s+(\\d+)\\s+(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)",
    	Pattern.CASE_INSENSITIVE
    );

    public static class CpuCounter {

	    public final long timestamp;
        public final long totalTime;
        public final long busyTime;
        
        private CpuCounter(long timestamp, long busyTime, long totalTime) {
            this.timestamp = timestamp;
            this.busyTime = busyTime;
            this.totalTime = totalTime;
        }

        @Override
        public String toString() {
            return "CpuCounter:" + busyTime + "/" + totalTime;
        }
        
    }
    
    public static float computeUsagePercent(CpuCounter previous, CpuCounter current) {
        if (previous == null || current == null) {
            return 0f;
        }
    	// e.g. busy 300 to 360 and total 1000 to 1200 give 60 * 100 / 200 = 30; with equal totals
    	// the float division yields NaN or infinity rather than throwing.
    	return Math.abs((current.busyTime - previous.busyTime) * 100f / (current.totalTime - previous.totalTime));
    }
    
    public static CpuCounter readCpuCounter() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(STAT_FILE), 132);
            String inLine;
            while ((inLine = in.readLine()) != null) {
                Matcher matcher = CPU_LINE_PATTERN.matcher(inLine);
                if (!matcher.find()) {
                    continue;
                }
                
                String coreName = matcher.group(1);
                // Lines for individual cores are skipped, so the first aggregate line found is the
                // one returned.
                if (coreName != null && coreName.length() != 0) {
                    continue;
                }
                
                long time = System.currentTimeMillis();
                long userTime = Long.parseLong(matcher.group(2));
                long niceTime = Long.parseLong(matcher.group(3));
                long systemTime = Long.parseLong(matcher.group(4));
                long idleTime = Long.parseLong(matcher.group(5));
                long iowaitTime = Long.parseLong(matcher.group(6));
                long irqTime = Long.parseLong(matcher.group(7));
                long softirqTime = Long.parseLong(matcher.group(8));
                // iowait counts as busy here, and only idle is left out of busy time.
                long old_busy_time = userTime + niceTime + systemTime + irqTime + softirqTime + iowaitTime;
                long old_total_time = old_busy_time + idleTime;
                
                return new CpuCounter(time, old_busy_time, old_total_time);
            }
            
            // Reached when no aggregate cpu line was found.
            return null;
        } catch (IOException e) {
            Log.w(AppConstants.LOG_TAG, "Error querying /proc/stat.", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(AppConstants.LOG_TAG, "Error querying /proc/stat.", e);
                }
            }
        }
    }
}
