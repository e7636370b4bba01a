/*
 * Builds a series of process samples. It flushes the recorder's pending buffers so the latest data
 * is in the store, then queries stored samples for one name or a set of names between startTime
 * and endTime. Each stored sample is spread over count equal time buckets by overlap. A failed
 * query leaves all buckets empty.
 */
package nextapp.sp.history;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import nextapp.sp.AppConstants;

public class ProcessSampleSeries {
    public final ProcessSample[] samples;
    public final int count;
    public final long startTime;
    public final long endTime;
    public final String name;

    private static long overlap(ProcessSample lhs, ProcessSample rhs) {
        // If we don't overlap at all
        if (lhs.startTime > rhs.endTime || rhs.startTime > lhs.endTime) return 0;

        long overlapStart = Math.max(lhs.startTime, rhs.startTime);
        long overlapEnd = Math.min(lhs.endTime, rhs.endTime);

        // Intervals that only touch give 0, which callers skip.
        return overlapEnd - overlapStart;
    }

    private ProcessSampleSeries(Context context, String name, String[] names, long startTime, long endTime, int sampleCount, boolean foreground) {
        this.name = name;
        this.count = sampleCount;
        this.startTime = startTime;
        this.endTime = endTime;

        // Flushing first makes samples recorded since the last write visible to the query below.
        MonitorRecorder.flushRecords(context);
        HistoryStore historyStore = new HistoryStore(context);
        List<ProcessSample> entries;
        try {
            long t = System.currentTimeMillis();
            // A null names array selects the single-name query.
            entries = names == null ? historyStore.getProcessEntriesByName(name, startTime, endTime)
                    : historyStore.getProcessEntries(names, startTime, endTime);

        } catch (RecordException e) {
            Log.e(AppConstants.LOG_TAG, "Error querying database.", e);
            entries = Collections.emptyList();
        }

        this.samples = bucketSamples(entries);
    }

    public static ProcessSampleSeries forProcessName(Context context, String name, long startTime, long endTime, int sampleCount, boolean foreground) {
        return new ProcessSampleSeries(context, name, null, startTime, endTime, sampleCount, foreground);
    }

    public static ProcessSampleSeries forProcessNames(Context context, String[] names, long startTime, long endTime, int sampleCount, boolean foreground) {
        return new ProcessSampleSeries(context, null, names, startTime, endTime, sampleCount, foreground);
    }

    private ProcessSample[] bucketSamples(List<ProcessSample> entries) {
        // For a 3600000 ms range and a count of 60, each bucket is 60000 ms, with bucket edges
        // truncated to whole milliseconds.
        float bucketSize = (float) (endTime - startTime) / (float) count;
        ProcessSample[] samples = new ProcessSample[count];

        for (int i = 0; i < count; i++) {
            ProcessSample sample = new ProcessSample();
            sample.startTime = startTime + (int) (bucketSize * (float) i);
            sample.endTime = startTime + (int) (bucketSize * (i + 1));

            samples[i] = sample;
        }

        for (ProcessSample entry : entries) {
            // At that size an entry from 90000 to 150000 ms after startTime spans buckets 1 to 2;
            // indexes outside the array are clamped.
            int start = (int) ((entry.startTime - startTime) / bucketSize);
            int end = (int) ((entry.endTime - startTime) / bucketSize);

            start = Math.max(0, start);
            end = Math.min(samples.length - 1, end);

            for (int i = start; i <= end; i++) {
                ProcessSample bucket = samples[i];
                long overlap = overlap(entry, bucket);

                if (overlap <= 0) continue;

                // The entry's first bucket takes its foreground flag, and later buckets AND it
                // with the flag already there.
                bucket.foreground = i == start ?
                        entry.foreground :
                        bucket.foreground & entry.foreground;

                // Together the two factors add the share of the entry's cpuTime that falls in the
                // bucket: an entry of 120000 ms with cpuTime 600 fully covering a 60000 ms bucket
                // adds 600 times 1.0 times 0.5, or 300. Zero-length entries never get here because
                // their overlap is 0.
                float percentBucketCovered = Math.min(
                        1.0f, overlap / (float) (bucket.endTime - bucket.startTime));

                float entryScaleFactor = (float) (bucket.endTime - bucket.startTime) /
                        (float) (entry.endTime - entry.startTime);

                bucket.cpuTime += (int) ((float) entry.cpuTime * percentBucketCovered * entryScaleFactor);
                // Load is weighted by bucket coverage only, and buckets that receive no positive
                // load keep the default -1.
                if (entry.load > 0) {
                    bucket.load += (int) ((float) entry.load * percentBucketCovered);
                }
            }
        }

        return samples;
    }
}
