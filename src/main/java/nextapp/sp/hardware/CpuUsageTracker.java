/*
 * Computes overall and per-core CPU load from /proc/stat counters in tenths of a percent, and
 * keeps a history of the overall load. refresh reads the file, at most once per 500 ms, and sends
 * each matching line to the CoreUsage for that core. Each CoreUsage compares the new tick counters
 * with those it saved last time, relative to elapsed wall time. Cores without a line in a read are
 * reset to zero load. Only refresh is synchronized, so readers of the public load fields can see
 * values mid-update.
 */
package nextapp.sp.hardware;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.shell.FileOpener;

public class CpuUsageTracker {
    
    public final CoreUsage coreStats[];
    public final CoreUsage overallStats;
    
    private long lastUpdateTime = 0L;
    
    private static final File STAT_FILE = new File("/proc/stat");
    
    private static final Pattern CPU_LINE_PATTERN = Pattern.compile(
    	"cpu(\\d*)\\s+(\\d+)\\s+(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)",
    	Pattern.CASE_INSENSITIVE
    );
    
    public static class CpuTimes {
        public long timestamp;        
        private long userTime;       // Time in normal processes executing in user mode.   
        private long niceTime;       // Time in niced processes executing in user mode.   
        private long systemTime;     // Time in processes executing in kernel mode.   
        public long idleTime;        // Idle time.
        private long iowaitTime;     // Time for which CPU was waiting on I/O.
        private long irqTime;        // Time servicing interrupts.
        private long softirqTime;    // Time servicing software interrupts.
        /**
         * Computed on each update but not read within these classes.
         */
        public long scaledTime;
        /**
         * The comment calls this non-idle time, and the code matches: the sum of all counters
         * except idle.
         */
        public long totalTime;       // Sum of all non-idle times.
    
        public CpuTimes() {
            timestamp = 0L;
            userTime = 0;
            niceTime = 0;
            idleTime = 0;
            systemTime = 0;
            iowaitTime = 0;
            irqTime = 0;
            softirqTime = 0;
            scaledTime = 0;
            totalTime = 0;
        }
    
        private void setTimestamp(long time) {
            this.timestamp = time;
        }
        
        private void update(long time, int scale, Matcher matcher) {
            this.timestamp = time;
            scaledTime = scale * time / 10L;
            // Taking the maximum keeps each counter from going backward, so every delta computed
            // from them is zero or positive.
            userTime = Math.max(userTime, Long.parseLong(matcher.group(2)));
            niceTime = Math.max(niceTime, Long.parseLong(matcher.group(3)));
            systemTime = Math.max(systemTime, Long.parseLong(matcher.group(4)));
            idleTime = Math.max(idleTime, Long.parseLong(matcher.group(5)));
            iowaitTime = Math.max(iowaitTime, Long.parseLong(matcher.group(6)));
            irqTime = Math.max(irqTime, Long.parseLong(matcher.group(7)));
            softirqTime = Math.max(softirqTime, Long.parseLong(matcher.group(8)));
            totalTime = userTime + niceTime + systemTime + iowaitTime + irqTime + softirqTime;
        }
        
    }
    
    public static class CoreUsage {

        public final CpuTimes times = new CpuTimes();
        public boolean sampled = false;
        public int totalLoad;
        public int userLoad;
        public int niceLoad;
        public int systemLoad;
        private int historyIndex = 0;
        private final int[] loadHistory = new int[140];
        
        private final int scale;
        private final int coreIndex;
        private final boolean keepHistory;
        
        public CoreUsage(int coreIndex, boolean keepHistory) {
            // The aggregate line (index -1) counts ticks from all cores, so its elapsed time is
            // multiplied by the core count.
            this.scale = coreIndex < 0 ? CpuInfo.cpuCount : 1;
            this.keepHistory = keepHistory;
            this.coreIndex = coreIndex;
        }
        
        private static int clampPercent(long value) {
            // Load is in tenths of a percent, so the range is 0 to 1000.
            return (int) Math.min(1000L, Math.max(0L, (int) value));
        }
        
        public int getHistoricalLoad(int index) {
            return loadHistory[(historyIndex + loadHistory.length - index) % loadHistory.length];
        }
        
        public void markStale(long time) {
            sampled = false;
            // Setting the timestamp to this read's time makes the next update measure elapsed time
            // from here, while the saved counters stay at their older values.
            times.setTimestamp(time);
            totalLoad = 0;
            userLoad = 0;
            niceLoad = 0;
            systemLoad = 0;
        }
        
        public void update(long time, Matcher matcher) {
            sampled = true;
            
            long oldTimestamp = times.timestamp;
            long oldTotalTime = times.totalTime;
            long oldUserTime = times.userTime;
            long oldNiceTime = times.niceTime;
            long oldSystemTime = times.systemTime;
            
            times.update(time, scale, matcher);
            
            // The first update only records a baseline; loads stay at their previous values until
            // the second update.
            if (oldTimestamp == 0L) {
                return;
            }
            
            long totalTimeDelta = times.totalTime - oldTotalTime;
            long userTimeDelta = times.userTime - oldUserTime;
            long niceTimeDelta = times.niceTime - oldNiceTime;
            long systemTimeDelta = times.systemTime - oldSystemTime;
            long delta = scale * (times.timestamp - oldTimestamp);
            
            if (delta == 0L) {
                return;
            }
            
            // The factor 10 turns ticks into milliseconds when ticks are hundredths of a second;
            // e.g. one core with 50 busy ticks over 1000 ms gives 500, or 50.0 percent, and the
            // aggregate with 200 ticks on 4 cores over 1000 ms gives the same.
            totalLoad = clampPercent(totalTimeDelta * 1000L * 10L / delta);
            userLoad = clampPercent(userTimeDelta * 1000L * 10L / delta);
            niceLoad = clampPercent(niceTimeDelta * 1000L * 10L / delta);
            systemLoad = clampPercent(systemTimeDelta * 1000L * 10L / delta);
            
            if (keepHistory) {
                // One history slot per two seconds elapsed
                int samples = Math.max(1, (int) Math.min(loadHistory.length, (time - oldTimestamp) / 2000L));
                for (int i = 0; i < samples; i++) {
                    historyIndex++;
                    loadHistory[historyIndex % loadHistory.length] = totalLoad;
                }
            }
        }
        
    }    
    
    CpuUsageTracker() {
        coreStats = new CoreUsage[CpuInfo.cpuCount];
        // Only the aggregate keeps history; the 140-slot array is allocated for per-core entries
        // too but never filled.
        overallStats = new CoreUsage(-1, true);
        for (int coreIndex = 0; coreIndex < CpuInfo.cpuCount; coreIndex++) {
            coreStats[coreIndex] = new CoreUsage(coreIndex, false);
        }
    }
    
    synchronized boolean refresh(Context context, boolean allowPrivileged, boolean readPerCore) {
        BufferedReader in = null;
        try {
            long time = SystemClock.elapsedRealtime();
            // Calls within 500 ms of the last read report success without reading, so loads are
            // never computed over very short intervals.
            if (time < lastUpdateTime + 500L) {
                return true;
            }
            lastUpdateTime = time;
            
            in = FileOpener.openText(context, STAT_FILE, allowPrivileged);
            String inLine;
            
            while ((inLine = in.readLine()) != null) {
                Matcher matcher = CPU_LINE_PATTERN.matcher(inLine);
                if (!matcher.find()) {
                    continue;
                }
                
                String coreName = matcher.group(1);
                CoreUsage coreUsage;
                if (coreName == null || coreName.length() == 0) {
                    coreUsage = overallStats;
                } else if (readPerCore) {                    
                    int coreIndex = Integer.parseInt(coreName);
                    if (coreIndex < 0 || coreIndex >= coreStats.length) {
                        continue;
                    } else {
                        coreUsage = coreStats[coreIndex];
                    }
                } else {
                    continue;
                }
                
                coreUsage.update(time, matcher);
            }
            
            if (readPerCore) {
                for (CoreUsage coreUsage : coreStats) {
                    // A core updated in this pass has its timestamp set to the same time value, so
                    // any mismatch means its line was absent from this read.
                    if (coreUsage.times.timestamp != lastUpdateTime) {
                        coreUsage.markStale(time);
                    }
                }
            }
            
            return true;
        } catch (IOException e) {
            Log.w(AppConstants.LOG_TAG, "Error querying /proc/stat.", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(AppConstants.LOG_TAG, "Error querying /proc/stat.", e);
                    // A failure while closing overrides the true already being returned.
                    return false;
                }
            }
        }
    }
}
