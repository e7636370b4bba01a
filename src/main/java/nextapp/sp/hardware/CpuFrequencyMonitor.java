/*
 * Tracks the clock rate of CPU core 0 from cpufreq files under /sys. At class load it fixes the
 * frequency range and picks a file for the instantaneous frequency. Each instance keeps the
 * cumulative time_in_state counters from its last sample, so each sample() call yields the average
 * frequency since the previous call and, if enabled, fills a ring of history slots. Any read error
 * switches the instance off permanently, after which getFrequency falls back to reading the
 * current-frequency file.
 */
package nextapp.sp.hardware;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.sp.AppConstants;
import nextapp.sp.util.FileUtils;
import nextapp.sp.util.FileValueReader;

/**
 * Monitors frequency for a single CPU core.
 */
public class CpuFrequencyMonitor {

    /** Minimum CPU frequency, as reported by cpufreq. */
    public static int minFreq;
    
    /** Maximum CPU frequency, as reported by cpufreq. */
    public static int maxFreq;
    
    /** Maximum frequency divided by 1000. */
    public static int maxFreqMhz;
    
    /** Minimum frequency divided by 1000. */
    public static int minFreqMhz;
    
    private static final String curFreqPath;
    
    static {
        // The widest range wins: the lower of two positive minimums and the higher of two positive
        // maximums, with -1 when neither file gives a positive value.
        int min1 = FileValueReader.readIntValue("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq", 0);
        int min2 = FileValueReader.readIntValue("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", 0);
        if (min1 > 0) {
            minFreq = min2 > 0 ? Math.min(min1, min2) : min1;
        } else if (min2 > 0) {
            minFreq = min2;
        } else {
            minFreq = -1;
        }
        
        int max1 = FileValueReader.readIntValue("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", 0);
        int max2 = FileValueReader.readIntValue("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", 0);
        if (max1 > 0) {
            maxFreq = max2 > 0 ? Math.max(max1, max2) : max1;
        } else if (max2 > 0) {
            maxFreq = max2;
        } else {
            maxFreq = -1;
        }
        
        if (maxFreq > 0) {
            // cpufreq values are in kHz, so dividing by 1000 gives MHz; e.g. scaling_max 1800000
            // and cpuinfo_max 2000000 give maxFreq 2000000 and 2000 MHz, capped at 10000.
            maxFreqMhz = Math.min(10000, maxFreq / 1000);
            
            if (minFreq > 0) {
                minFreqMhz = minFreq / 1000;
            } else {
                minFreqMhz = 0;                    
            }

        } else {
            // Set reasonable defaults if CPU frequency cannot be read
            minFreqMhz = 0;
            maxFreqMhz = 2500;            
        }
        
        String[] curFreqPathOptions = {
             "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
             "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq"
        };
        // Null is possible here when neither path is readable; the constructor treats that as the
        // current frequency being unavailable.
        curFreqPath = FileUtils.firstReadableFile(curFreqPathOptions);
    }
    
    /**
     * Each line holds a frequency followed by the cumulative time spent at it.
     */
    private static final Pattern TIME_IN_STATE_PATTERN = Pattern.compile("^(\\d+)\\s*(\\d+)");
    
    private final int[] history;
    private final boolean curFreqUnavailable; 
    /**
     * Last cumulative time seen for each frequency, used to turn the file's running totals into
     * per-sample deltas.
     */
    private final Map<Long,Long> timeInStateMap = new HashMap<Long,Long>();
    private int avgFreq;
    private boolean readFailed;    
    private int historyIndex = 0;
    private long lastSampleTime = SystemClock.elapsedRealtime();
    
    public CpuFrequencyMonitor(boolean collectHistory) {
        this.curFreqUnavailable = curFreqPath == null || !new File(curFreqPath).canRead();
        // Starting as failed when time_in_state is missing makes sample() a no-op and routes
        // getFrequency to the instantaneous reading.
        this.readFailed = !new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state").exists();
        
        // 140 slots at one slot per two seconds covers about 280 seconds.
        this.history = collectHistory ? new int[140] : null;
    }
    
    private void onReadFailure(Exception e) {
        readFailed = true;
        logWarning("CPU frequency read failed, canceling future reads.", e);
    }
    
    private void logWarning(String message, Exception e) {
        if (message == null) {
            message = "CPU monitoring failure.";
        }
        if (e == null) {
            Log.w(AppConstants.LOG_TAG, message);
        } else {
            Log.w(AppConstants.LOG_TAG, message, e);
        }
    }

    public int getFrequency() {
        if (readFailed) {
            // Without time_in_state statistics, an instantaneous reading replaces the average.
            return readCurrentFrequency();
        }
        return avgFreq;
    }
    
    public int getHistoricalFrequency(int index) {
        if (history == null) {
            return 0;
        }
        // Index 0 is the newest slot and larger indexes go back in time; the index should stay
        // below the history length, or the modulo can go negative.
        return history[(historyIndex + history.length - index) % history.length];
    }
    
    public int readCurrentFrequency() {
        return FileValueReader.readIntValue(curFreqPath, 0);
    }
    
    public boolean isFrequencyAvailable() {
        // True if either the averaged statistics or the instantaneous file can be used.
        return !readFailed || !curFreqUnavailable;
    }
    
    public boolean hasTimeInStateStats() {
        return !readFailed;
    }
    
    /**
     * Assess frequency average since last sample.
     */
    public void sample() {
        if (readFailed) {
            return;
        }
        
        long currentTime = SystemClock.elapsedRealtime();
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state"), 1024);
            String inLine;
            long weightedFrequencyTotal = 0;
            long timeTotal = 0;
            while ((inLine = in.readLine()) != null) {
                Matcher matcher = TIME_IN_STATE_PATTERN.matcher(inLine);
                if (!matcher.find()) {
                    continue;
                }
                
                long freq = Long.parseLong(matcher.group(1));
                
                // A frequency not seen before counts from 0, so the first sample averages over all
                // time recorded in the file.
                Long oldTimeMarker = timeInStateMap.get(freq);
                if (oldTimeMarker == null) {
                    oldTimeMarker = 0L;
                }
                long newTimeMarker = Long.parseLong(matcher.group(2));
                long time = newTimeMarker - oldTimeMarker;
                // e.g. deltas of 30 at 300000 and 10 at 1200000 give (9000000 + 12000000) / 40 =
                // 525000.
                weightedFrequencyTotal += time * freq;
                timeTotal += time;
                
                timeInStateMap.put(freq, newTimeMarker);
            }
            
            // If no time has passed at any frequency, the previous average and lastSampleTime
            // stay, so the gap keeps growing until time does pass.
            if (timeTotal > 0) {
                avgFreq = (int) (weightedFrequencyTotal / timeTotal);
                
                if (history != null) {
                    // One history slot per two seconds elapsed
                    int samples = Math.max(1, (int) Math.min(history.length, (currentTime - lastSampleTime) / 2000L));
                    for (int i = 0; i < samples; i++) {
                        historyIndex++;
                        history[historyIndex % history.length] = avgFreq;
                    }
                }
                lastSampleTime = currentTime;
            }
        } catch (RuntimeException e) {
            // Parse errors arrive here as NumberFormatException, and like I/O errors they disable
            // all later samples.
            onReadFailure(e);
        } catch (IOException e) {
            onReadFailure(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    onReadFailure(e);
                }
            }
        }
    }
}
