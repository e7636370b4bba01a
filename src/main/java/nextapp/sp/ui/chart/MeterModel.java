package nextapp.sp.ui.chart;

import android.content.Context;
import android.content.res.Resources;

import nextapp.sp.ApplicationException;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.history.ProcessTimeline;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.PowerCategory;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.util.LruMap;
import nextapp.sp.util.LongRange;

/**
 * Holds a fixed time window and its histograms for the meters. For any sub-range it builds a
 * ProcessSnapshot, caching process and category series between updates.
 */
public class MeterModel {
    /**
     * Maximum number of entries in a snapshot.
     */
    private int processLimit;

    public static class MeterUpdate {
        public final ProcessSnapshot snapshot;
        public final boolean changed;

        private MeterUpdate(ProcessSnapshot snapshot, boolean changed) {
            this.snapshot = snapshot;
            this.changed = changed;
        }
    }

    private ProcessSnapshot lastSnapshot = null;
    /**
     * Selects the snapshot kind passed to ProcessSnapshot (1, 2, 4, 8, 16 or 32). Any other value
     * makes update return null.
     */
    private int mode = 1;

    private final Context context;
    private final HistoryStore historyStore;
    private final PackageRegistry packageRegistry;
    private final int[] processColors;
    private final Resources resources;

    private final LruMap<ProcessKey, ProcessSampleSeries> processCache = new LruMap<ProcessKey, ProcessSampleSeries>(12);
    private final LruMap<String, SampleHistogram> categoryCache = new LruMap<String, SampleHistogram>(12);

    /**
     * Start time represented in the model.
     */
    public final long startTime;

    /**
     * End time represented in the model.
     */
    public final long endTime;

    /**
     * The span represented in the model.
     */
    public final long span;

    /**
     * Number of hours represented in the model.
     */
    public final int hours;

    /**
     * Number of entries in a bin array
     */
    public final int entryCount;

    /**
     * Time of the first data point in the model.
     */
    public final long firstEntryTime;

    /**
     * The backing sample for the total category.
     */
    public final SampleHistogram cellSample;

    /**
     * The backing sample for the Overcounting meter.
     */
    public final SampleHistogram overcountSample;

    /**
     * The backing sample for the Battery meters.
     */
    public final HistorySeries sample;

    public final MeterColors colors;

    /**
     * The snapshot of process information for the default view
     */
    public final ProcessTimeline processTimeline;

    /**
     * Create an instance of MeterModel for a given time range.
     *
     * @param context
     *            the current context.
     * @param packageRegistry
     *            the package registry
     * @param endTime
     *            end time for the model
     * @param hours
     *            number of hours represented by the model
     */
    public MeterModel(Context context, PackageRegistry packageRegistry, long endTime, int hours) {
        this.context = context;
        this.colors = MeterColors.getInstance(context);
        this.processColors = colors.processorAppColors;
        this.hours = hours;
        this.resources = context.getResources();
        this.historyStore = new HistoryStore(context);
        this.packageRegistry = packageRegistry;

        // This sets the snapshot entry limit to 5, not the snapshot kind.
        setMode(5);

        // The long literals keep the multiplication out of int overflow; 24 hours gives 86,400,000
        // ms.
        long startTime = endTime - (hours * 1000L * 60L * 60L);
        // Thirty bins per hour, which is one every two minutes; 24 hours gives 720 bins.
        int sampleCount = hours * 30;

        sample = new HistorySeries(context, startTime, endTime, sampleCount, 1);
        // Later histograms use the series' start and end rather than the values computed above, so
        // they all share its bounds.
        entryCount = sample.bins.length;
        this.startTime = sample.startTime;
        this.endTime = sample.endTime;
        span = this.endTime - this.startTime;
        firstEntryTime = sample.firstEntryTime;

        cellSample = new SampleHistogram(context, "total", this.startTime, this.endTime, sampleCount);
        overcountSample = new SampleHistogram(context, PowerCategory.OVERCOUNTED.code, this.startTime, this.endTime, sampleCount);
        processTimeline = new ProcessTimeline(context, this.startTime, this.endTime, sampleCount);
    }

    public int getMode() {
        return mode;
    }

    public ProcessSampleSeries getProcessSample(String processName) {
        return ProcessSampleSeries.forProcessName(context, processName, startTime, endTime, entryCount, false);
    }

    /**
     * Sets the maximum number of entries in a snapshot.
     */
    public void setMode(int mode) {
        processLimit = mode;
    }

    public SampleHistogram createCategorySample(String category) {
        return new SampleHistogram(context, category, startTime, endTime, entryCount);
    }

    /**
     * Sets the snapshot mode, returning true if it changed.
     */
    public boolean setSampleCount(int entries) {
        if (mode == entries) {
            return false;
        }
        mode = entries;
        return true;
    }

    /**
     * Synchronized together with update because both touch the same caches. A null sample is not
     * cached, so it is requested again on the next call.
     */
    public synchronized SampleHistogram getCategorySample(String applicationCategory) {
        SampleHistogram sh = categoryCache.getAndTouch(applicationCategory);
        if (sh == null) {
            sh = createCategorySample(applicationCategory);
            if (sh != null) {
                categoryCache.put(applicationCategory, sh);
            }
        }
        return sh;
    }

    public synchronized MeterUpdate update(LongRange range) {
        // Returns null for a missing range or registry, an empty range, or a snapshot that fails
        // to build.
        if (range == null || packageRegistry == null) {
            return null;
        }
        if (range.length() == 0) {
            return null;
        }

        long start = System.currentTimeMillis();
        ProcessSnapshot snapshot;
        try {
            snapshot = new ProcessSnapshot(context, historyStore, packageRegistry, range, mode, processLimit);
        } catch (ApplicationException ex) {
            return null;
        }

        // Colors are assigned by position and wrap around, so the seventh entry reuses the first
        // color. colorIndex receives the color value itself.
        int index = 0;
        for (ProcessSnapshot.SnapshotEntry entry : snapshot.entries) {
            entry.colorIndex = processColors[index % processColors.length];
            ProcessSampleSeries ps = processCache.getAndTouch(entry.key);
            if (ps == null) {
                // Only app and system processes get a usage series. Other keys stay null, are not
                // cached, and are looked up again on each update.
                switch (entry.key.type) {
                case PROCESS_APP:
                case PROCESS_SYSTEM:
                    ps = getProcessSample(entry.key.packageName);
                    break;
                }

                if (ps != null) {
                    processCache.put(entry.key, ps);
                }
            }
            entry.processSample = ps;
            entry.categorySample = getCategorySample(entry.key.packageName);
            ++index;
        }

        long d = System.currentTimeMillis() - start;

        // Check if new plot information is different than previous.
        boolean change = !snapshot.equals(lastSnapshot);

        lastSnapshot = snapshot;

        return new MeterUpdate(snapshot, change);
    }
}
