/*
 * Builds a histogram of stored power entries for one name. The range between startTime and endTime
 * is cut into sampleCount equal PowerEntry buckets, and every entry returned by HistoryStore is
 * spread over the buckets it overlaps. firstStart records the start time of the first returned
 * entry. A failed query is logged and leaves the buckets as created, with firstStart 0.
 */
package nextapp.sp.history;

import android.content.Context;
import android.util.Log;

import java.util.List;

import nextapp.sp.AppConstants;

public class SampleHistogram {
    public final PowerEntry[] buckets;
    public final long startTime;
    public final long endTime;
    public final float bucketSize;
    public final String name;
    public final long firstStart;

    public SampleHistogram(Context context, String name, long startTime, long endTime, int sampleCount) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        // For a range of 86400000 ms and 24 samples each bucket is 3600000 ms, with edges
        // truncated to whole milliseconds.
        this.bucketSize = (float) (endTime - startTime) / (float) sampleCount;
        buckets = new PowerEntry[sampleCount];

        for (int i = 0; i < sampleCount; i++) {
            PowerEntry entry = new PowerEntry(
                    startTime + (int) (bucketSize * (float) i),
                    startTime + (int) (bucketSize * (i + 1)));
            buckets[i] = entry;
        }

        // Stays 0 when no entries are returned or the query fails.
        long firstStart = 0;
        HistoryStore historyStore = new HistoryStore(context);
        try {
            long t = System.currentTimeMillis();
            List<PowerEntry> entries = historyStore.getPowerEntries(name, startTime, endTime);

            if (entries.size() > 0) {
                PowerEntry firstEntry = entries.get(0);
                firstStart = firstEntry.startTime;
            }

            for (PowerEntry entry : entries) {
                addSample(entry);
            }
        } catch (RecordException e) {
            Log.e(AppConstants.LOG_TAG, "Error querying database.", e);
        }

        this.firstStart = firstStart;
    }

    private static long overlap(PowerEntry entry1, PowerEntry entry2) {
        // If we don't overlap at all
        if (entry1.startTime > entry2.endTime || entry2.startTime > entry1.endTime) return 0;

        long overlapStart = Math.max(entry1.startTime, entry2.startTime);
        long overlapEnd = Math.min(entry1.endTime, entry2.endTime);

        return overlapEnd - overlapStart;
    }

    private void addSample(PowerEntry historyEntry) {
        // Indexes are clamped to the array; the overlap test below still limits each bucket to the
        // part of the entry inside it.
        int startBucket = (int) ((historyEntry.startTime - startTime) / bucketSize);
        int endBucket = (int) ((historyEntry.endTime - startTime) / bucketSize);

        startBucket = Math.max(0, startBucket);
        endBucket = Math.min(buckets.length - 1, endBucket);

        for (int i = startBucket; i <= endBucket; i++) {
            PowerEntry bucket = buckets[i];
            long overlap = overlap(historyEntry, bucket);

            if (overlap <= 0) continue;

            // The coverage fraction and the ratio of bucket length to entry length are passed to
            // addWeighted. Their product is the share of the entry inside the bucket: an entry of
            // 7200000 ms fully covering a 3600000 ms bucket gives 1.0 and 0.5.
            float percentBucketCovered = Math.min(
                    1.0f, overlap / (float) (bucket.endTime - bucket.startTime));

            float entryScaleFactor = (float) (bucket.endTime - bucket.startTime) /
                    (float) (historyEntry.endTime - historyEntry.startTime);

            bucket.addWeighted(historyEntry, percentBucketCovered, entryScaleFactor);
        }
    }

}
