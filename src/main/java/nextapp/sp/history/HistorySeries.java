package nextapp.sp.history;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.util.LongRange;

/**
 * Represents the history from a given period.  The period is broken up into
 * bins and data is added to the bins.  Each bin holds an accumulator to gather
 * the values.  The bins are then normalized to serve as the final results.
 *
 */
public class HistorySeries {
    
    /**
     * Start time in long (millisec).
     */
    public final long startTime;

    /**
     * End time in long (millisec).
     */
    public final long endTime;
    
    /**
     * Width of a single bin in milliseconds.
     */
    public final float binWidth;
    
    /**
     * An array of bins holding accumulators.
     */
    public final HistoryEntry[] bins;
    
    /**
     * An array of the entries found.
     */
    private final HistoryEntry[] entries;
    
    /**
     * The timestamp of the earliest entry found in the records, if any.
     * NOTE:  This value is set BEFORE the synthetic snapshot is added to
     * the entries.
     */
    public final long firstEntryTime;
    
    public static final int FLAG_INCLUDE_LIVE_STATS = 0x0001;

    /**
     * Calculates the overlap between two time ranges. 
     *
     * @return The overlap, in milliseconds.
     */
    private long overlap(HistoryEntry a, HistoryEntry b) {

        // No overlap at all?
        if(a.startTime > b.endTime) {
            // Touching ranges fall through and yield 0 from the subtraction.
            return 0;
        }
        
        if(b.startTime > a.endTime) {
            return 0;
        }
        
        final long endTime = Math.min(a.endTime, b.endTime);
        final long startTime = Math.max(a.startTime, b.startTime);
        
        return endTime - startTime;
    }

    public HistorySeries(Context context, long startTime, long endTime, int binCount, int flags) {
        
        // First flush current points.
        MonitorRecorder.flushRecords(context);
        
        System.currentTimeMillis();
        final boolean includeSynthetic = (flags & FLAG_INCLUDE_LIVE_STATS) != 0;

        this.startTime = startTime;
        this.endTime = endTime;
        
        /*
         * Width of each bin.
         */
        this.binWidth = (endTime - startTime) / (float) binCount;
        
        /*
         * Set up the histogram bins.
         */
        this.bins = new HistoryEntry[binCount];
        for(int i = 0; i < binCount; i++) {
            // Bounds are truncated, and adjacent bins share each boundary. For a 1000 ms span in 3
            // bins, the bins are 0-333, 333-666 and 666-1000.
            this.bins[i] = new HistoryEntry(startTime + (int) (binWidth * i), startTime + (int) (binWidth * (i + 1)));
        }
        
        // Get stats from the database.
        List<HistoryEntry> entryList;
        // Stays -1 when the query fails or returns no entries.
        long firstEntryTime = -1;
        HistoryStore hs = new HistoryStore(context);
        RecordException e1 = null; 
        try {
            entryList = hs.getMasterEntries(startTime, endTime);
            if(entryList.size() > 0) {
                firstEntryTime = entryList.get(0).startTime;
                // The live snapshot is added only when stored entries exist, after firstEntryTime
                // has been read from them.
                if(includeSynthetic) {
                    HistoryEntry synthetic = MonitorRecorder.takeSnapshot(context);
                    entryList.add(synthetic);
                }
            }
        } catch(RecordException re) {
            e1 = re;
            // After a query failure, the series is built from an empty list, so every bin stays
            // empty.
            entryList = Collections.emptyList();
        }
        if(e1 != null) {
            Log.e(AppConstants.LOG_TAG, "Error querying database.", e1);
        }
        // Each entry is compared with the one before it, so the list is expected in time order.
        List<HistoryEntry> entryGapHistory = fillGaps(entryList);
        
        this.entries = new HistoryEntry[entryGapHistory.size()];
        int i = 0;
        /*
         * Accumulate the stats into the histogram bins.
         */
        for(HistoryEntry he : entryGapHistory) {
            // entries keeps the gap fills as well, and summarize reads it.
            entries[i++] = he;
            distribute(he);
        }
        
        // Normalize the statistics.
        for(HistoryEntry accum : this.bins) {
            // Normalizing needs each bin's total coverage, so it runs only after every entry is
            // distributed.
            accum.normalize();
        }
        
        this.firstEntryTime = firstEntryTime;
    }

    /**
     * Drops empty entries and inserts averaged entries into short gaps between consecutive entries.
     */
    private List<HistoryEntry> fillGaps(List<HistoryEntry> in) {
        List<HistoryEntry> gapFilled = new ArrayList<>(in.size());
        HistoryEntry lastEntry = null;
        for(HistoryEntry e : in) {
            // A zero-length entry would divide by zero in summarize's weight.
            if(e.endTime == e.startTime) {
                continue;
            }

            // Gaps of 100 ms or less are ignored. Gaps under half an hour get an averaged entry,
            // and longer ones stay empty.
            if(lastEntry != null && lastEntry.endTime < e.startTime - 100) {
                if(e.startTime - lastEntry.endTime < AlarmManager.INTERVAL_HOUR / 2) {
                    HistoryEntry synthetic = HistoryEntry.average(lastEntry, e);
                    gapFilled.add(synthetic);
                }
            }
            gapFilled.add(e);
            lastEntry = e;
        }
        
        return gapFilled;
    }
    
    /**
     * Distribute the contents of a raw entry into the histogram bins.
     * 
     * This function looks at the timespan of the raw entry
     * and then adds a portion of the entry to each histogram bin that overlaps
     * with its timespan.  The contribution added is based on the width of the
     * bin overlap with the entry.
     */
    private void distribute(HistoryEntry e) {

        /*
         * Figure out the range of buckets overlapping our entry,
         * truncated to histogram range.
         */
        final int startBucket = Math.max(0, (int) ((e.startTime - startTime) / binWidth));
        // Casting truncates toward zero, so an entry just before startTime maps to bin 0. The
        // overlap > 0 check then skips it.
        final int endBucket = Math.min(bins.length - 1, (int) ((e.endTime - startTime) / binWidth));
        
        /*
         * For each bucket determine the overlap with the given entry.  If positive, add the amount.
         */
        for(int bucketNo = startBucket; bucketNo <= endBucket; bucketNo++) {
            HistoryEntry bucket = bins[bucketNo];
            long overlap = overlap(e, bucket);
            if(overlap > 0) {
                // The contribution is the fraction of the bin covered, capped at 1. For example,
                // 100 ms inside a 333 ms bin adds 0.3.
                bucket.accumulate(e, Math.min(1f, (float)overlap / (float) (bucket.endTime - bucket.startTime)));
            }
        }
    }
    
    /**
     * Summarizes battery level changes and charge/discharge time over the given range.
     */
    public HistorySummary summarize(LongRange range) {

        float ascent = 0f;
        float descent = 0f;
        float peakA = 0f;
        float peakB = 0f;
        float chargeHourCount = 0f;
        float dischargeHourCount = 0f;
        int lastBatteryLevel = -1;
        for(HistoryEntry e : entries) {
            if(!(e.startTime < range.end && e.endTime > range.start)) {
                continue;
            }

            // The fraction of the entry that lies inside the range. For entry 0-1000 and range
            // 500-2000 it is 0.5.
            float weight = (float) (Math.min(e.endTime, range.end) - Math.max(e.startTime, range.start)) / (float) (e.endTime - e.startTime);
            
            float chargeWeight = e.charging / 1000f;
            // These totals are in milliseconds and use the whole entry duration, not just the part
            // inside the range.
            chargeHourCount += (e.endTime - e.startTime) * chargeWeight;
            dischargeHourCount += (e.endTime - e.startTime) * (1f - chargeWeight);

            // The first entry in range only sets the baseline, so deltas start with the second.
            if(lastBatteryLevel == -1) {
                lastBatteryLevel = e.batteryLevel;
            } else {
                int nextLevel = e.batteryLevel;
                float delta = (nextLevel - lastBatteryLevel) * weight;
                if(delta > 0f) {
                    ascent += delta;
                } else {
                    descent -= delta;
                }
                lastBatteryLevel = nextLevel;
            }
        }
        
        // Values are truncated to whole units here.
        HistorySummary ret = new HistorySummary((int) ascent, (int) descent, (long) chargeHourCount, (long) dischargeHourCount, (int) peakA, (int) peakB);
        return ret;
    }

    /**
     * Summary of data for a given time range.
     *
     */
    public static class HistorySummary {
        
        public final int ascent;
        public final int descent;
        public final long chargeTime;
        public final long dischargeTime;
        public final int peakA;
        public final int peakB;
        
        private HistorySummary(int ascent, int descent, long chargeTime, long dischargeTime, int peakA, int peakB) {
            this.ascent = ascent;
            this.descent = descent;
            this.chargeTime = chargeTime;
            this.dischargeTime = dischargeTime;
            this.peakA = peakA;
            this.peakB = peakB;
        }
    }
}
