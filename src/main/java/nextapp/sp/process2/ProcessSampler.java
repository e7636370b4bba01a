/*
 * Keeps a shared, class-locked snapshot of per-process CPU rates. refresh lists processes,
 * compares each one's CPU time with the value stored at the previous refresh and stores a rate per
 * pid; getSamples copies the current snapshot for readers. A process first seen at a refresh gets
 * no sample until the next one.
 */
package nextapp.sp.process2;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.sp.hardware.ProcessEntry;

@SuppressLint("UseSparseArrays")
public final class ProcessSampler {
    
    /**
     * Cleared and refilled on every full refresh; accessed only under the class lock.
     */
    private static final Map<Integer, ProcessSample> entriesByPid = new HashMap<Integer, ProcessSample>();
    
    /**
     * Last CPU time seen per pid, kept across refreshes to form the next difference.
     */
    private static final Map<Integer, Integer> previousCpuTimes = new HashMap<Integer, Integer>();
    private static long lastSampleTime = System.currentTimeMillis();
    
    public static class ProcessSample {
        
        /**
         * Process data from the hardware package's ProcessEntry, not the process2 row type.
         */
        public final ProcessEntry info;
        public final int rate;
        
        private ProcessSample(ProcessEntry info, int rate) {
            this.info = info;
            this.rate = rate;
        }
    }
    
    public static List<ProcessSample> getSamples() {
        synchronized(ProcessSampler.class) {
            return new ArrayList<ProcessSample>(entriesByPid.values());
        }
    }
    
    public static void refresh(Context context) {
        synchronized(ProcessSampler.class) {
            long sampleTime = System.currentTimeMillis();
            // Calls within 2 seconds of the last sample return early unless the snapshot is empty.
            if (sampleTime - lastSampleTime < 2000L) {
                if (entriesByPid.size() > 0) {
                    // Honor interval if we already have values
                    return;
                }
            }
            List<ProcessEntry> newProcessList = ProcessEntry.listProcesses(context, 3, 0);
            // A null list leaves the snapshot and timestamp untouched.
            if (newProcessList == null) {
                return;
            }
            
            int intervalMs = (int) (sampleTime - lastSampleTime);
            lastSampleTime = sampleTime;
            
            entriesByPid.clear();
            for (ProcessEntry entry : newProcessList) {
                // Entries with a non-zero status are skipped and get no sample.
                if (entry.getStatus() != 0) continue;
                int newCpuTime = entry.getCpuTime();
                Integer previousCpuTime = previousCpuTimes.put(entry.pid, newCpuTime);
                if ((0 == intervalMs) || (previousCpuTime == null)) {
                    continue;
                    
                }
                int d = newCpuTime - previousCpuTime;
                // Rate is CPU-time growth per second: a rise of 50 over 2000 ms gives 1000*50/2000
                // = 25.
                int rate = 1000 * d / ( intervalMs * 1 );
                entriesByPid.put(entry.pid, new ProcessSample(entry, rate));
            }
        }
    }
}
