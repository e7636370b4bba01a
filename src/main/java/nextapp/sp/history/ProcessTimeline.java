/*
 * Splits [start, end] into equal buckets and labels each one with the process that was in the
 * foreground longest within it, using ForegroundTracker's records in oldest-first order. A
 * record's first and last buckets get partial overlap fractions summed per name in a map, while
 * buckets fully inside the record are labelled directly. The map holds one bucket at a time, and
 * moving to another bucket flushes the previous one to the name with the largest total.
 */
package nextapp.sp.history;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessTimeline {

    public final String[] buckets;
    public final int bucketSize;
    public final int bucketCount;
    public final long start;
    public final long end;
    /**
     * The bucket whose totals the accumulate map currently holds.
     */
    private int lastBucket = 0;

    /**
     * Indices outside the array are dropped along with their totals; a bucket whose best total is
     * not above 0 keeps any earlier label.
     */
    private void flushBucket(Map<String, Float> names, int index) {
        if (index < 0 || index >= bucketCount) {
            return;
        }

        float best = 0;
        String bestName = null;
        for (String name : names.keySet()) {
            float value = names.get(name);
            if (value > best) {
                best = value;
                bestName = name;
            }
        }
        names.clear();

        if (bestName != null) {
            buckets[index] = bestName;
        }
    }

    /**
     * Returns the fraction of the bucket covered by the record, clipped to the bucket and the
     * record's end; e.g. bucket size 1000 starting at 5000 and a record from 5400 to 7000 give
     * 0.6.
     */
    private float computeOverlap(int index, ForegroundRecord record) {
        long bucketStart = this.start + this.bucketSize * index;
        long bucketEnd = Math.min(this.start + (this.bucketSize * (index + 1)), record.timeEnd);

        long s = Math.max(bucketStart, record.timeStart);
        long e = bucketEnd;
        return (float) (e - s) / this.bucketSize;
    }

    public ProcessTimeline(Context context, long start, long end, int bucketCount) {
        this.start = start;
        this.end = end;
        this.bucketCount = bucketCount;
        this.buckets = new String[bucketCount];

        // This is integer division: times in the leftover past start + bucketCount * bucketSize
        // map to index bucketCount, and the range checks drop them.
        this.bucketSize = (int) ((end - start) / bucketCount);

        Map<String, Float> currentBucketData = new HashMap<String, Float>();

        List<ForegroundRecord> processBufferRecords = ForegroundTracker.getForegroundRecords(context);
        // The tracker returns newest first, so reversing lets records be processed oldest first.
        Collections.reverse(processBufferRecords);

        for (ForegroundRecord record : processBufferRecords) {
            if (record.timeEnd == -1) {
                continue;
            }

            if (record.timeEnd < start) {
                continue;
            }

            if (record.timeStart > end) {
                continue;
            }

            int sb = (int) ((record.timeStart - start) / bucketSize);
            int eb = (int) ((record.timeEnd - start) / bucketSize);

            float soverlap = computeOverlap(sb, record);
            accumulate(currentBucketData, sb, record.processName, soverlap);
            if (sb < eb) {
                for (int i = sb + 1; i <= eb - 1; i++) {
                    if (i >= 0 && i < buckets.length) {
                        buckets[i] = record.processName;
                    }
                }

                float eoverlap = computeOverlap(eb, record);
                accumulate(currentBucketData, eb, record.processName, eoverlap);
            }

        }

        // accumulate only flushes a bucket when it moves to another one, so the last bucket is
        // flushed here.
        flushBucket(currentBucketData, lastBucket);
    }

    /**
     * Adds the overlap to the name's running total for the bucket, first flushing the map when the
     * bucket differs from the one it holds.
     */
    private void accumulate(Map<String, Float> map, int bucket, String name, float overlap) {
        if (bucket != lastBucket) {
            flushBucket(map, lastBucket);
            lastBucket = bucket;
        }

        Float f = map.get(name);
        if (f != null) {
            overlap += f;
        }
        map.put(name, overlap);
    }
}
